/*
 * Renders the FAQ list by mapping each item's class to a binder that inflates and fills its own
 * row layout. Title items get a row with their text. Content items get a text row plus a divider,
 * which is hidden when the row is the adapter's last. Binders must be registered in init before
 * rows are bound, because the content binder reads the adapter's data size through its adapter
 * reference.
 */
package com.talsano.shortcut.app.faq

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.chad.library.adapter.base.BaseBinderAdapter
import com.chad.library.adapter.base.binder.BaseItemBinder
import com.talsano.shortcut.common.base.BaseBindViewHolder
import com.talsano.shortcut.databinding.ItemFaqContentBinding
import com.talsano.shortcut.databinding.ItemFaqTitleBinding
import com.magicwidget.themepack.iconchanger.allfree.R
import model.FaqItem

class FaqAdapter: BaseBinderAdapter() {

    /**
     * Binders are looked up by item class, so each type put in the list needs one registered here.
     */
    init {
        addItemBinder(FaqItem.Title::class.java, TitleBinder())
        addItemBinder(FaqItem.Content::class.java, ContentBinder())
    }

    class TitleBinder: BaseItemBinder<FaqItem.Title, BaseBindViewHolder<ItemFaqTitleBinding>>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseBindViewHolder<ItemFaqTitleBinding> {
            return BaseBindViewHolder(
                LayoutInflater.from(parent.context).inflate(R.layout.item_faq_title, parent, false)
            )
        }

        override fun convert(
            holder: BaseBindViewHolder<ItemFaqTitleBinding>,
            item: FaqItem.Title
        ) {
            val viewBinding = holder.binding
            // The binding may be null, and then the row is left unfilled.
            viewBinding?.tvTitle?.text = item.text
        }
    }

    class ContentBinder: BaseItemBinder<FaqItem.Content, BaseBindViewHolder<ItemFaqContentBinding>>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseBindViewHolder<ItemFaqContentBinding> {
            return BaseBindViewHolder(
                LayoutInflater.from(parent.context).inflate(R.layout.item_faq_content, parent, false)
            )
        }

        override fun convert(
            holder: BaseBindViewHolder<ItemFaqContentBinding>,
            item: FaqItem.Content
        ) {
            val viewBinding = holder.binding
            if (viewBinding != null) {
                viewBinding.tvContent.text = item.text
                // Example: with six items (three title and content pairs), only position 5, the
                // last content row, matches size minus one and hides its divider.
                val layoutPosition = holder.layoutPosition
                val adapter = adapter
                if (adapter == null){
                    throw IllegalStateException("This $this has not been attached to BaseBinderAdapter yet.\n" +
                            "                    You should not call the method before addItemBinder().")
                }
                // The last item has no divider below it
                if (layoutPosition == adapter.data.size - 1) {
                    viewBinding.divider.visibility = View.GONE
                } else {
                    viewBinding.divider.visibility = View.VISIBLE
                }
            }
        }
    }
}

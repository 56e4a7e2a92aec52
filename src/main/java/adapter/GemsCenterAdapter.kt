/*
 * Shows a mixed list of gem tasks by registering one item binder per GemsTaskModel subtype, so the
 * base adapter picks a binder from each item's class. Each binder inflates its row layout and then
 * binds it. The purchase, daily-gift and share binders pass the holder, the item and this adapter
 * to their view model's convert. The watch-video binder passes only the holder and the item. Title
 * rows are bound directly in this adapter.
 */
package adapter

import android.graphics.Color
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import com.chad.library.adapter.base.BaseBinderAdapter
import com.chad.library.adapter.base.binder.BaseItemBinder
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.magicwidget.themepack.iconchanger.allfree.R
import model.GemsTaskModel
import viewmodel.GemsDailyGiftViewModel
import viewmodel.GemsPurchaseViewModel
import viewmodel.GemsShareViewModel
import viewmodel.GemsWatchVideoViewModel

class GemsCenterAdapter(
    watchVideoViewModel: GemsWatchVideoViewModel,
    shareViewModel: GemsShareViewModel,
    purchaseViewModel: GemsPurchaseViewModel,
    dailyGiftViewModel: GemsDailyGiftViewModel
) : BaseBinderAdapter() {

    /**
     * Items are matched to binders by their class, so every GemsTaskModel subtype placed in the
     * list needs a registration here.
     */
    init {
        addItemBinder(GemsTaskModel.GemsPurchaseItem::class.java, PurchaseBinder(purchaseViewModel))
        addItemBinder(GemsTaskModel.GemsTitleItem::class.java, TitleBinder())
        addItemBinder(GemsTaskModel.GemsDailyGiftItem::class.java, DailyGiftBinder(dailyGiftViewModel))
        addItemBinder(GemsTaskModel.GemsWatchVideoItem::class.java, WatchVideoBinder(watchVideoViewModel))
        addItemBinder(GemsTaskModel.GemsShareItem::class.java, ShareBinder(shareViewModel))
    }

    /**
     * Left empty, so this adapter attaches no child-click listeners of its own.
     */
    override fun bindChildClick(viewHolder: BaseViewHolder, i: Int) {
    }

    /**
     * Left empty, so no item-click listeners are attached here either.
     */
    override fun bindClick(viewHolder: BaseViewHolder) {
    }

    inner class PurchaseBinder(private val purchaseViewModel: GemsPurchaseViewModel) : BaseItemBinder<Any, BaseViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_gems_purchase, parent, false)
            return BaseViewHolder(view)
        }

        override fun convert(holder: BaseViewHolder, data: Any) {
            // The cast holds because this binder is registered only for GemsPurchaseItem; any
            // other type would throw ClassCastException.
            val item = data as GemsTaskModel.GemsPurchaseItem
            purchaseViewModel.convert(holder, item, this@GemsCenterAdapter)
        }
    }

    inner class TitleBinder() : BaseItemBinder<Any, BaseViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_gems_title, parent, false)
            return BaseViewHolder(view)
        }

        override fun convert(holder: BaseViewHolder, data: Any) {
            val item = data as GemsTaskModel.GemsTitleItem
            // If the layout lacks tvTitle this returns null, and the safe calls below skip both
            // the text and the color.
            val tvTitle = holder.getViewOrNull<TextView>(R.id.tvTitle)
            tvTitle?.setText(item.title)
            // Only the title at layout position 0 gets #E6FFAD16; a title at position 3 gets
            // #E635DD4E. Both strings are read as #AARRGGBB.
            tvTitle?.setTextColor(Color.parseColor(if (holder.layoutPosition == 0) "#E6FFAD16" else "#E635DD4E"))
        }
    }


    /**
     * Shares the item_gems layout with the watch-video and share binders, so the view models must
     * fill the same view ids.
     */
    inner class DailyGiftBinder(private val dailyGiftViewModel: GemsDailyGiftViewModel) : BaseItemBinder<Any, BaseViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_gems, parent, false)
            return BaseViewHolder(view)
        }

        override fun convert(holder: BaseViewHolder, data: Any) {
            val item = data as GemsTaskModel.GemsDailyGiftItem
            dailyGiftViewModel.convert(holder, item, this@GemsCenterAdapter)
        }
    }

    inner class WatchVideoBinder(private val watchVideoViewModel: GemsWatchVideoViewModel) : BaseItemBinder<Any, BaseViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_gems, parent, false)
            return BaseViewHolder(view)
        }

        override fun convert(holder: BaseViewHolder, data: Any) {
            val item = data as GemsTaskModel.GemsWatchVideoItem
            // Unlike the other view-model binders, this one passes no adapter reference to
            // convert.
            watchVideoViewModel.convert(holder, item)
        }
    }

    inner class ShareBinder(private val shareViewModel: GemsShareViewModel) : BaseItemBinder<Any, BaseViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_gems, parent, false)
            return BaseViewHolder(view)
        }

        override fun convert(holder: BaseViewHolder, data: Any) {
            val item = data as GemsTaskModel.GemsShareItem
            shareViewModel.convert(holder, item, this@GemsCenterAdapter)
        }
    }

}

/*
 * Binds two kinds of list items by their class: Settings rows and StringHolder section titles.
 * Each kind has its own layout and a binder registered at construction. For a Settings row, the
 * binder sets the label, padding and trailing icon. It also stores the row on the item view's tag
 * so that click handling can read it back.
 */
package com.talsano.shortcut.app.setting

import android.view.LayoutInflater
import android.view.ViewGroup
import ad.text.StringHolder
import com.chad.library.adapter.base.BaseBinderAdapter
import com.chad.library.adapter.base.binder.BaseItemBinder
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.talsano.shortcut.common.base.BaseBindViewHolder
import com.talsano.shortcut.common.utils.SystemUtils
import com.talsano.shortcut.databinding.ItemSettingsBinding
import com.talsano.shortcut.databinding.ItemSettingsTitleBinding
import com.magicwidget.themepack.iconchanger.allfree.R

class SettingsAdapter : BaseBinderAdapter() {

    init {
        addItemBinder(Settings::class.java, SettingItemBinder())
        addItemBinder(StringHolder::class.java, TitleItemBinder())
    }

    class SettingItemBinder : BaseItemBinder<Settings, BaseViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_settings, parent, false)
            return BaseBindViewHolder<ItemSettingsBinding>(view)
        }

        override fun convert(holder: BaseViewHolder, data: Settings) {
            // onCreateViewHolder always builds a BaseBindViewHolder, so the cast holds. If no
            // binding is exposed, the row is left unbound.
            val binding = (holder as BaseBindViewHolder<ItemSettingsBinding>).binding ?: return
            // The tag is reset on every bind because a recycled view may still hold another row's
            // data.
            holder.itemView.tag = data
            // When both flags are set, moreArrow wins; the first matching branch decides the
            // label, padding and end icon.
            when {
                data.moreArrow -> {
                    binding.tvItem.setText(data.resID)
                    // The 25dp end padding leaves room for the arrow. The dp values are converted
                    // to float pixels and then truncated to Int.
                    binding.tvItem.setPadding(
                        SystemUtils.dpToPxFloat(20).toInt(),
                        0,
                        SystemUtils.dpToPxFloat(25).toInt(),
                        0
                    )
                    binding.tvItem.setCompoundDrawablesRelativeWithIntrinsicBounds(
                        0,
                        0,
                        R.drawable.ic_item_more,
                        0
                    )
                }
                data.tiktok -> {
                    binding.tvItem.setText(data.resID)
                    // The TikTok icon row uses 15dp of end padding instead of 25dp.
                    binding.tvItem.setPadding(
                        SystemUtils.dpToPxFloat(20).toInt(),
                        0,
                        SystemUtils.dpToPxFloat(15).toInt(),
                        0
                    )
                    binding.tvItem.setCompoundDrawablesRelativeWithIntrinsicBounds(
                        0,
                        0,
                        R.drawable.ic_tiktok,
                        0
                    )
                }
                else -> {
                    binding.tvItem.setPadding(
                        SystemUtils.dpToPxFloat(20).toInt(),
                        0,
                        SystemUtils.dpToPxFloat(25).toInt(),
                        0
                    )
                    // Clearing the end drawable matters because a recycled view may still show an
                    // arrow or icon from an earlier row.
                    binding.tvItem.setCompoundDrawablesRelativeWithIntrinsicBounds(
                        0,
                        0,
                        0,
                        0
                    )
                    // Rows with neither flag show the label; the update row adds a fixed build string.
                    binding.tvItem.text = context.getString(data.resID) + if (data.resID == R.string.update_vertion) "  1.0.0.839(839)" else ""
                }
            }
        }

    }

    /**
     * Title rows only show the StringHolder value and set no tag, so the click listener finds no
     * Settings on them.
     */
    inner class TitleItemBinder : BaseItemBinder<StringHolder, BaseViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
            return BaseBindViewHolder<ItemSettingsTitleBinding>(
                LayoutInflater.from(parent.context).inflate(R.layout.item_settings_title, parent, false)
            )
        }

        override fun convert(holder: BaseViewHolder, data: StringHolder) {
            val binding = (holder as BaseBindViewHolder<ItemSettingsTitleBinding>).binding ?: return
            binding.tvTitle.text = data.value
        }
    }
}

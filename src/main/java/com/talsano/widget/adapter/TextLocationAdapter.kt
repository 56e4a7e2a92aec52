package com.talsano.widget.adapter

import android.widget.FrameLayout
import com.chad.library.adapter.base.BaseQuickAdapter
import com.talsano.shortcut.common.base.BaseBindViewHolder
import com.talsano.shortcut.databinding.ItemTextLocationBinding
import com.magicwidget.themepack.iconchanger.allfree.R

/**
 * Text positions of the photo-widget editor. Items are Gravity values; each cell draws a bar at
 * that place in a small frame, and the chosen one is marked.
 */
class TextLocationAdapter : BaseQuickAdapter<Int, BaseBindViewHolder<ItemTextLocationBinding>>(R.layout.item_text_location) {
    var selectedPosition = -1

    fun select(position: Int) {
        val old = selectedPosition
        selectedPosition = position
        if (old >= 0) notifyItemChanged(old)
        if (position >= 0) notifyItemChanged(position)
    }

    override fun convert(holder: BaseBindViewHolder<ItemTextLocationBinding>, item: Int) {
        val binding = holder.binding ?: return
        val params = binding.vLocation.layoutParams as FrameLayout.LayoutParams
        params.gravity = item
        binding.vLocation.layoutParams = params
        binding.flLocation.isSelected = holder.bindingAdapterPosition == selectedPosition
    }
}

/*
 * Draws each colour string as a tinted swatch and puts the check mark on the cell whose adapter
 * position equals selectedPosition. select() stores the new position and rebinds only the previous
 * and new cells, so the mark moves without redrawing the whole list.
 */
package com.talsano.widget.adapter

import android.content.res.ColorStateList
import android.graphics.Color
import android.view.View
import com.chad.library.adapter.base.BaseQuickAdapter
import com.talsano.shortcut.common.base.BaseBindViewHolder
import com.talsano.shortcut.databinding.ItemFontColorBinding
import com.magicwidget.themepack.iconchanger.allfree.R

/**
 * Text colours of the photo-widget editor. Items are colour strings such as "#FFFFFF"; the chosen
 * one shows a check mark.
 */
class FontColorAdapter : BaseQuickAdapter<String, BaseBindViewHolder<ItemFontColorBinding>>(R.layout.item_font_color) {
    /**
     * -1 means no colour is marked; select() skips a negative old or new position.
     */
    var selectedPosition = -1

    fun select(position: Int) {
        val old = selectedPosition
        selectedPosition = position
        if (old >= 0) notifyItemChanged(old)
        if (position >= 0) notifyItemChanged(position)
    }

    override fun convert(holder: BaseBindViewHolder<ItemFontColorBinding>, item: String) {
        val binding = holder.binding ?: return
        val color = try {
            Color.parseColor(item)
        } catch (e: Exception) {
            // An unparsable string such as "abc" shows a white swatch instead of failing the bind.
            Color.WHITE
        }
        binding.vColor.backgroundTintList = ColorStateList.valueOf(color)
        binding.ivSelected.visibility =
            if (holder.bindingAdapterPosition == selectedPosition) View.VISIBLE else View.GONE
    }
}

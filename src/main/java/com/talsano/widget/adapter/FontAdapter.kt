package com.talsano.widget.adapter

import androidx.core.content.res.ResourcesCompat
import com.chad.library.adapter.base.BaseQuickAdapter
import com.talsano.shortcut.common.base.BaseBindViewHolder
import com.talsano.shortcut.databinding.ItemFontBinding
import com.magicwidget.themepack.iconchanger.allfree.R

/**
 * Font choices of the photo-widget editor. Items are font names, each also the name of a font
 * resource (res/font); the chosen one is marked.
 */
class FontAdapter : BaseQuickAdapter<String, BaseBindViewHolder<ItemFontBinding>>(R.layout.item_font) {
    var selectedPosition = -1

    fun select(position: Int) {
        val old = selectedPosition
        selectedPosition = position
        if (old >= 0) notifyItemChanged(old)
        if (position >= 0) notifyItemChanged(position)
    }

    override fun convert(holder: BaseBindViewHolder<ItemFontBinding>, item: String) {
        val binding = holder.binding ?: return
        val id = context.resources.getIdentifier(item, "font", context.packageName)
        binding.tvFont.typeface = if (id != 0) {
            try {
                ResourcesCompat.getFont(context, id)
            } catch (e: Exception) {
                null
            }
        } else null
        binding.tvFont.isSelected = holder.bindingAdapterPosition == selectedPosition
    }
}

package com.talsano.widget.adapter

import android.view.View
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.talsano.shortcut.common.base.BaseBindViewHolder
import com.talsano.shortcut.databinding.ItemPhotoFrameBinding
import com.talsano.widget.model.PhotoFrame
import com.magicwidget.themepack.iconchanger.allfree.R

/**
 * Frames of the photo-widget editor, shown by their small image. A frame without images stands
 * for "no frame" and shows the none icon; the chosen one is marked.
 */
class PhotoFrameAdapter : BaseQuickAdapter<PhotoFrame, BaseBindViewHolder<ItemPhotoFrameBinding>>(R.layout.item_photo_frame) {
    var selectedPosition = 0

    fun select(position: Int) {
        val old = selectedPosition
        selectedPosition = position
        if (old >= 0) notifyItemChanged(old)
        if (position >= 0) notifyItemChanged(position)
    }

    override fun convert(holder: BaseBindViewHolder<ItemPhotoFrameBinding>, item: PhotoFrame) {
        val binding = holder.binding ?: return
        val img = item.imgS ?: item.imgM ?: item.imgL
        if (img == null) {
            Glide.with(context).clear(binding.ivFrame)
            binding.ivFrame.setImageDrawable(null)
            binding.ivNone.visibility = View.VISIBLE
        } else {
            binding.ivNone.visibility = View.GONE
            Glide.with(context).load(img).into(binding.ivFrame)
        }
        binding.flFrame.isSelected = holder.bindingAdapterPosition == selectedPosition
    }
}

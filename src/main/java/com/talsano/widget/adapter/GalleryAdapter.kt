package com.talsano.widget.adapter

import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.module.LoadMoreModule
import com.talsano.shortcut.common.base.BaseBindViewHolder
import com.talsano.shortcut.databinding.ItemGalleryBinding
import com.talsano.widget.model.WidgetInfo
import com.magicwidget.themepack.iconchanger.allfree.R

/**
 * Photo-widget templates of the editor's gallery, shown by their preview image. It pages with
 * BRVAH's load-more module (used by the "more" dialog).
 */
class GalleryAdapter : BaseQuickAdapter<WidgetInfo, BaseBindViewHolder<ItemGalleryBinding>>(R.layout.item_gallery), LoadMoreModule {

    override fun convert(holder: BaseBindViewHolder<ItemGalleryBinding>, item: WidgetInfo) {
        val binding = holder.binding ?: return
        val preview = item.img ?: item.photoPreview ?: item.imgM
        Glide.with(context).load(preview).placeholder(R.color.placeholder_color).into(binding.ivGallery)
    }
}

/*
 * Shows a grid of pickable photos plus an add-photo cell, choosing the cell type from each item's
 * class. Photo items go to PhotoItemBinder, which inflates a bound photo cell and loads the image
 * into it with Glide. StringHolder items go to AddPhotoBinder, which inflates a separate add-photo
 * layout. Each binder makes its own holder in onCreateViewHolder, and convert then relies on that
 * holder type.
 */
package com.talsano.widget.adapter.photo

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.databinding.ViewDataBinding

import com.chad.library.adapter.base.BaseBinderAdapter
import com.chad.library.adapter.base.binder.BaseItemBinder
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.talsano.shortcut.common.base.BaseBindViewHolder
import com.talsano.shortcut.common.utils.MemoryUtils
import com.talsano.shortcut.databinding.ItemPickPhotoBinding
import com.talsano.widget.model.Photo
import com.magicwidget.themepack.iconchanger.allfree.R

import ad.text.StringHolder
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions

class PhotoAdapter : BaseBinderAdapter(null) {
    init {
        // Each registration maps an item class to the binder that creates and fills its cell, so
        // items of any other class have no binder here.
        addItemBinder(Photo::class.java, PhotoItemBinder())
        addItemBinder(StringHolder::class.java, AddPhotoBinder())
    }

    class PhotoItemBinder : BaseItemBinder<Any, BaseViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
            return BaseBindViewHolder<ItemPickPhotoBinding>(
                LayoutInflater.from(parent.context).inflate(
                    R.layout.item_pick_photo,
                    parent, false
                )
            )
        }

        override fun convert(holder: BaseViewHolder, item: Any) {
            // This cast holds because this binder's own onCreateViewHolder made the holder as a
            // BaseBindViewHolder over the photo-cell layout.
            val mHolder = holder as BaseBindViewHolder<ItemPickPhotoBinding>
            val data = item as Photo

            // With no binding the row is left as it was and no image load starts.
            val binding = mHolder.binding ?: return

            // Under low memory the cross-fade is dropped. Both branches skip Glide's memory cache,
            // so decoded photos are not kept in memory between binds.
            if (MemoryUtils.isLowMemory(context)) {
                com.bumptech.glide.Glide.with(context)
                    .load(data.img)
                    .transition(com.bumptech.glide.GenericTransitionOptions.withNoTransition())
                    .skipMemoryCache(true)
                    .into(binding.ivPhoto)
            } else {
                com.bumptech.glide.Glide.with(context)
                    .load(data.img)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .skipMemoryCache(true)
                    .into(binding.ivPhoto)
            }

        }
    }

    class AddPhotoBinder : BaseItemBinder<Any, BaseViewHolder>() {

        override fun convert(holder: BaseViewHolder, item: Any) {
            val mHolder = holder as BaseBindViewHolder<*>
            val data = item as StringHolder
        }

        /**
         * The add-photo cell uses a generic binding type, and attachToRoot is false so the
         * RecyclerView adds the view itself.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
            return BaseBindViewHolder<ViewDataBinding>(
                LayoutInflater.from(parent.context).inflate(R.layout.item_add_photo, parent, false)
            )
        }
    }
}

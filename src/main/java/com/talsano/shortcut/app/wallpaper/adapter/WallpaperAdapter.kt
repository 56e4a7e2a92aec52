/*
 * Shows Wallpaper items in a binder-based list: the adapter registers one binder for the Wallpaper
 * class, and that binder inflates the item layout and loads each wallpaper image with Glide. When
 * a row is recycled, the adapter empties its image view and clears its Glide request before
 * handing the holder to the base class.
 */
package com.talsano.shortcut.app.wallpaper.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.bumptech.glide.GenericTransitionOptions
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseBinderAdapter
import com.chad.library.adapter.base.binder.BaseItemBinder
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.talsano.shortcut.app.wallpaper.model.Wallpaper
import com.talsano.shortcut.common.base.BaseBindViewHolder
import com.talsano.shortcut.common.utils.MemoryUtils
import com.talsano.shortcut.databinding.ItemWallpaperLibraryBinding
import com.magicwidget.themepack.iconchanger.allfree.R
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions

class WallpaperAdapter : BaseBinderAdapter() {
    init {
        // Items are matched to a binder by their class, so Wallpaper items are bound by
        // WallpaperBinder.
        addItemBinder(Wallpaper::class.java, WallpaperBinder())
    }

    override fun onViewRecycled(holder: BaseViewHolder) {
        try {
            // If the row has no ivWallpaper view, the clearing is skipped but super.onViewRecycled
            // is still called.
            val imageView = holder.itemView.findViewById<ImageView>(R.id.ivWallpaper)
            imageView?.run {
                // Dropping the drawable and clearing the Glide target keep a recycled row from
                // showing, or later receiving, the previous item's image.
                setImageDrawable(null)
                Glide.with(context).clear(this)
            }
            super.onViewRecycled(holder)
        } catch (e: Exception) {
        }
    }

    class WallpaperBinder : BaseItemBinder<Wallpaper, BaseBindViewHolder<ItemWallpaperLibraryBinding>>() {
        override fun convert(
            holder: BaseBindViewHolder<ItemWallpaperLibraryBinding>,
            data: Wallpaper
        ) {
            holder.binding?.run {
                // ivDel is looked up by id rather than through the binding and, when present, is
                // made visible for every item.
                holder.getViewOrNull<View>(R.id.ivDel)?.setVisibility(View.VISIBLE)
                // The video marker is shown only when videoUrl is neither null nor empty.
                ivVideo.setVisibility(
                    if (data.videoUrl.isNullOrEmpty()) View.GONE else View.VISIBLE
                )

                // 低内存设备与普通设备使用不同的过渡效果
                val options = if (MemoryUtils.isLowMemory(context)) GenericTransitionOptions.withNoTransition() else DrawableTransitionOptions.withCrossFade()

                // Placeholder and error use the same colour, and skipMemoryCache(true) keeps these
                // images out of Glide's memory cache, so a rebind is not served from memory.
                Glide.with(context)
                    .load(data.wallpaperUrl)
                    .transition(options)
                    .placeholder(R.color.placeholder_color)
                    .error(R.color.placeholder_color)
                    .skipMemoryCache(true)
                    .into(ivWallpaper)
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseBindViewHolder<ItemWallpaperLibraryBinding> {
            // attachToRoot is false because the RecyclerView attaches the item view itself.
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_wallpaper_library, parent, false)
            return BaseBindViewHolder(view)
        }
    }
}

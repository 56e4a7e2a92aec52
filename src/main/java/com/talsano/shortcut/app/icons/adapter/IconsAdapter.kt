/*
 * Feeds a load-more list that mixes icon entries with native ad rows, each bound by its own item
 * binder registered at construction. Icon rows show a name, an optional VIP badge and a
 * Glide-loaded preview. They report exposure start and end as they attach to and detach from the
 * window. Ad rows request an ad through AdManager with a NativeAdLoadCallback, which fills the
 * container on success or collapses the row on failure. The ad binder keeps the current ad and its
 * pulse animator in fields that the callback reads and replaces.
 */
package com.talsano.shortcut.app.icons.adapter

import android.animation.ObjectAnimator
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView

import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseBinderAdapter
import com.chad.library.adapter.base.binder.BaseItemBinder
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.talsano.shortcut.app.icons.model.IconBean
import com.talsano.shortcut.common.ad.AdManager
import com.talsano.shortcut.common.base.BaseBindViewHolder
import com.talsano.shortcut.common.config.RemoteConfigRepository
import com.talsano.shortcut.common.subscribe.isSubscribed
import com.talsano.shortcut.common.utils.MemoryUtils
import com.talsano.shortcut.common.utils.TrackingUtils
import com.talsano.shortcut.databinding.ItemIconsBinding
import com.magicwidget.themepack.iconchanger.allfree.R

import ad.text.StringHolder
import ads.loader.NativeAd2
import com.chad.library.adapter.base.module.LoadMoreModule

class IconsAdapter : BaseBinderAdapter(), LoadMoreModule {
    
    override fun onViewRecycled(holder: BaseViewHolder) {
        try {
            val imageView = holder.itemView.findViewById<ImageView>(R.id.ivPreview)
            if (imageView != null) {
                // Clearing the drawable and the Glide request stops a late image load from landing
                // in a holder that is being reused for another row. Any exception here, including
                // from super, is swallowed.
                imageView.setImageDrawable(null)
                Glide.with(imageView.context).clear(imageView)
            }
            super.onViewRecycled(holder)
        } catch (_: Exception) {
        }
    }

    init {
        // Binders are chosen by the class of each data item, so only IconBean and StringHolder
        // entries can be displayed.
        addItemBinder(IconBean::class.java, IconItemBinder())
        addItemBinder(StringHolder::class.java, NativeAdItemBinder())
    }
    
    override fun onViewAttachedToWindow(holder: BaseViewHolder) {
        super.onViewAttachedToWindow(holder)
        val pos = holder.adapterPosition
        // adapterPosition is -1 (RecyclerView.NO_POSITION) when the holder has no bound position,
        // so the range check keeps data[pos] from throwing.
        if (pos < data.size && pos >= 0) {
            val item = data[pos]
            if (item is IconBean) {
                TrackingUtils.startExposure(item.name.orEmpty())
            }
        }
    }
    
    override fun onViewDetachedFromWindow(holder: BaseViewHolder) {
        super.onViewDetachedFromWindow(holder)
        val pos = holder.adapterPosition
        if (pos < data.size && pos >= 0) {
            val item = data[pos]
            if (item is IconBean) {
                // Closes the exposure opened in onViewAttachedToWindow under the same name, using
                // an empty string when the name is null.
                TrackingUtils.endExposure("icon", item.name.orEmpty())
            }
        }
    }
    
    class IconItemBinder : BaseItemBinder<Any, BaseViewHolder>() {
        override fun convert(holder: BaseViewHolder, data: Any) {
            // The cast relies on onCreateViewHolder below always building a BaseBindViewHolder. A
            // null binding leaves the row untouched.
            val viewHolder = holder as BaseBindViewHolder<ItemIconsBinding>
            val item = data as IconBean
            val binding = viewHolder.binding ?: return
            
            binding.tvName.text = item.name
            // The VIP corner is hidden for subscribers and can be switched off remotely
            binding.ivVip.visibility = if (
                item.isVip &&
                !isSubscribed() &&
                "1" == RemoteConfigRepository.getString("vip_corner_show", "1")
            ) View.VISIBLE else View.GONE
            
            // With a null or empty preview no load starts, so the image keeps whatever it last
            // showed unless onViewRecycled cleared it.
            if (!TextUtils.isEmpty(item.preview)) {
                Glide.with(context)
                    .load(item.preview)
                    .transition(
                        if (MemoryUtils.isLowMemory(context)) com.bumptech.glide.GenericTransitionOptions.withNoTransition()
                        else com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade()
                    )
                    .placeholder(R.color.placeholder_color)
                    .skipMemoryCache(true)
                    .into(binding.ivPreview)
            }
        }
        
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_icons, parent, false)
            return BaseBindViewHolder<ItemIconsBinding>(view)
        }
    }
    
    class NativeAdItemBinder : BaseItemBinder<Any, BaseViewHolder>() {
        /**
         * One binder instance is registered in init, so these two fields are shared by every ad
         * row it binds, and each successful load replaces them.
         */
        var nativeAd: NativeAd2<*>? = null
        var animator: ObjectAnimator? = null
        
        override fun convert(holder: BaseViewHolder, data: Any) {
            val item = data as StringHolder
            val adContainer = holder.getView<FrameLayout>(R.id.adContainer)
            
            // Both views are reset to visible because a recycled holder may still be collapsed to
            // GONE by an earlier hideAdContainer.
            holder.itemView.visibility = View.VISIBLE
            adContainer.visibility = View.VISIBLE
            
            if (isSubscribed()) {
                hideAdContainer(adContainer, holder)
            } else {
                val context = adContainer.context
                AdManager.showInterstitialAdWithListener(context, "detailNative", NativeAdLoadCallback(this, adContainer, holder))
            }
        }
        
        /**
         * Collapses an ad row by stopping the pulse, dropping rendered ad views and top padding,
         * then hiding the container and the whole item. Exceptions are swallowed.
         */
        fun hideAdContainer(adContainer: FrameLayout, adHolder: BaseViewHolder) {
            try {
                cancelAnimator()
                adContainer.removeAllViews()
                adContainer.setPadding(0, 0, 0, 0)
                
                adContainer.visibility = View.GONE
                adHolder.itemView.visibility = View.GONE
            } catch (_: Exception) {
            }
        }
        
        fun cancelAnimator() {
            // Listeners are removed before cancel so no cancel or end callbacks run. Clearing the
            // field makes later calls no-ops.
            animator?.removeAllListeners()
            animator?.cancel()
            animator = null
        }
        
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_icons_native_ad, parent, false)
            return BaseViewHolder(view)
        }
        
        override fun onViewDetachedFromWindow(holder: BaseViewHolder) {
            // Only the pulse is stopped when an ad row leaves the window, and the rendered ad
            // stays in the container.
            cancelAnimator()
        }
    }
}

/*
 * Feeds a RecyclerView with three row kinds, each drawn by an item binder chosen by the item's
 * class: theme cards, native ad rows for StringHolder items, and product cards that reuse the
 * theme card layout. The adapter reports exposure start and end for Theme rows as their views
 * attach and detach. On recycle it clears any wallpaper image and its Glide request. Subscription
 * status hides the ad rows and the VIP badge. The native ad binder is a single instance, so its
 * container, ad and animator fields hold whatever the last bound ad row set.
 */
package com.talsano.shortcut.app.themes.adapter

import android.animation.ObjectAnimator
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import ad.text.StringHolder
import ads.loader.NativeAd2
import adlistener.AdListener2
import com.chad.library.adapter.base.module.LoadMoreModule
import com.bumptech.glide.GenericTransitionOptions
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.chad.library.adapter.base.BaseBinderAdapter
import com.chad.library.adapter.base.binder.BaseItemBinder
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.talsano.shortcut.app.themes.model.Theme
import com.talsano.shortcut.app.themes.product.ProductItem
import com.talsano.shortcut.common.ad.AdManager
import com.talsano.shortcut.common.base.BaseBindViewHolder
import com.talsano.shortcut.common.config.RemoteConfigRepository
import com.talsano.shortcut.common.subscribe.isSubscribed
import com.talsano.shortcut.common.utils.MemoryUtils
import com.talsano.shortcut.common.utils.TrackingUtils
import com.talsano.shortcut.databinding.ItemHomeThemesBinding
import com.magicwidget.themepack.iconchanger.allfree.R

class ThemesAdapter : BaseBinderAdapter(), LoadMoreModule {

    override fun onViewAttachedToWindow(holder: BaseViewHolder) {
        super.onViewAttachedToWindow(holder)
        // adapterPosition can be -1 or fall past data after items change, so it is bounds-checked
        // before indexing.
        if (holder.adapterPosition < data.size && holder.adapterPosition >= 0) {
            val item = data[holder.adapterPosition]
            if (item is Theme) {
                // A null theme name is passed as an empty string; the end call also adds the
                // "theme" category, which the start call does not.
                TrackingUtils.startExposure(item.name.orEmpty())
            }
        }
    }

    override fun onViewDetachedFromWindow(holder: BaseViewHolder) {
        super.onViewDetachedFromWindow(holder)
        if (holder.adapterPosition < data.size && holder.adapterPosition >= 0) {
            val item = data[holder.adapterPosition]
            if (item is Theme) {
                TrackingUtils.endExposure("theme", item.name.orEmpty())
            }
        }
    }

    /**
     * Each registration maps a data class to its binder, so items in data must be Theme,
     * StringHolder or ProductItem.
     */
    init {
        addItemBinder(Theme::class.java, ThemeItemBinder())
        addItemBinder(StringHolder::class.java, NativeAdItemBinder())
        addItemBinder(ProductItem::class.java, ProductItemBinder())
    }


    internal class ThemeItemBinder : BaseItemBinder<Theme, BaseBindViewHolder<ItemHomeThemesBinding>>() {

        override fun convert(holder: BaseBindViewHolder<ItemHomeThemesBinding>, item: Theme) {

            val binding: ItemHomeThemesBinding? = holder.binding
            if (binding != null) {
                binding.tvCount.text = item.downloadCount.toString()
                binding.tvName.text = item.name


                // The video icon shows only when videoUrl is non-null and non-empty.
                binding.ivVideo.visibility = if (item.videoUrl.isNullOrEmpty()) {
                    View.GONE
                } else {
                    View.VISIBLE
                }
                // The VIP badge needs all three: a VIP theme, no subscription, and remote config
                // "vip_corner_show" equal to "1", with "1" passed as the default.
                binding.ivVip.visibility = if (item.isVip() && !isSubscribed() && (RemoteConfigRepository.getString(
                        "vip_corner_show",
                        "1"
                    ) == "1")) {
                    View.VISIBLE
                } else {
                    View.GONE
                }
                // Only the first thumbnail URL in the list is used.
                val thumbUrl = if (!item.thumbUrl.isNullOrEmpty()) {
                    item.thumbUrl!![0]

                } else {
                    ""
                }
                // skipMemoryCache keeps these thumbnails out of Glide's memory cache, and the
                // placeholder colour shows while each image loads.
                Glide.with(context)
                    .load(thumbUrl)
                    .let {
                        // No cross-fade on low memory devices
                        if (MemoryUtils.isLowMemory(context)) {
                            it.transition(GenericTransitionOptions.withNoTransition())
                        } else {
                            it.transition(DrawableTransitionOptions.withCrossFade())
                        }
                    }

                    .placeholder(R.color.placeholder_color).skipMemoryCache(true)
                    .into(binding.ivWallpaper)
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseBindViewHolder<ItemHomeThemesBinding> {


            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_home_themes, parent, false)
            return BaseBindViewHolder<ItemHomeThemesBinding>(view)

        }
    }

    override fun onViewRecycled(holder: BaseViewHolder) {
        try {
            // The view is looked up by id, so rows without ivWallpaper, such as ad rows, are
            // passed over.
            val ivWallpaper = holder.itemView.findViewById<ImageView>(R.id.ivWallpaper)
            if (null != ivWallpaper) {
                ivWallpaper.setImageDrawable(null)
                // Clearing cancels any pending load, so a late result cannot land in a view that
                // is being reused for another item.
                Glide.with(ivWallpaper.context).clear(ivWallpaper)
            }

            super.onViewRecycled(holder)
        } catch (e: Exception) {
        }
    }

    internal class NativeAdItemBinder :
        BaseItemBinder<StringHolder, BaseViewHolder>() {

        /**
         * Overwritten on every convert; one binder instance serves all ad rows.
         */
        var adContainer: FrameLayout? = null

        /**
         * Tears down in order: stop the animation, destroy the held ad, empty the container, drop
         * its padding and collapse it.
         */
        fun hideAdView(adContainer: FrameLayout?, helper: BaseViewHolder?) {
            try {
                cancelAnimator()
                nativeAd?.destroy()
                adContainer?.removeAllViews()
                adContainer?.setPadding(0, 0, 0, 0)
                adContainer?.visibility = View.GONE
            } catch (e: Exception) {
            }
        }


        /**
         * Only the animation is stopped on detach; the ad and container are left as they are.
         */
        override fun onViewDetachedFromWindow(holder: BaseViewHolder) {
            cancelAnimator()
        }

        var nativeAd: NativeAd2<*>? = null


        var animator: ObjectAnimator? = null

        /**
         * Listeners are removed before cancel, because cancel would otherwise call their cancel
         * and end callbacks.
         */
        fun cancelAnimator() {
            animator?.removeAllListeners()
            animator?.cancel()
            animator = null
        }

        override fun convert(holder: BaseViewHolder, data: StringHolder) {
            // 绑定数据时会多次调用
            // 如果是需要执行一次性属性的代码，可在 onCreateViewHolder 中进行
            adContainer = holder.getView<FrameLayout>(R.id.adContainer)
            adContainer?.let { adContainer ->
                if (isSubscribed()) {
                    hideAdView(adContainer, holder)
                } else {

                    val context: Context = adContainer.context
                    AdManager.showInterstitialAdWithListener(context, "detailNative",
                        NativeAdCallback(this, adContainer, holder)
                    )
                }
            }

        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
            // 创建 ViewHolder 时，在此自定义一次性属性
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_theme_native_ad, parent, false)
            return BaseViewHolder(view)

        }
    }

    /**
     * Reuses the theme card layout, hiding the download count and the VIP badge; ivVideo is not
     * changed here.
     */
    class ProductItemBinder() :
        BaseItemBinder<ProductItem, BaseBindViewHolder<ItemHomeThemesBinding>>() {


        override fun convert(holder: BaseBindViewHolder<ItemHomeThemesBinding>, data: ProductItem) {
            val product = data

            val binding: ItemHomeThemesBinding? = holder.binding
            binding?.apply {
                tvCount.visibility = View.GONE
                ivVip.visibility = View.GONE
                tvName.text = product.name

                // Unlike theme thumbnails, product images are loaded with no transition chosen by
                // memory level, but with the same placeholder and memory-cache skip.
                Glide.with(context)
                    .load(product.url)

                    .placeholder(R.color.placeholder_color).skipMemoryCache(true)
                    .into(ivWallpaper)
            }

        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseBindViewHolder<ItemHomeThemesBinding> {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_home_themes, parent, false)
            return BaseBindViewHolder<ItemHomeThemesBinding>(view)
        }
    }

}

/*
 * Binds theme preview items into a scrolling list that supports load-more. Each row loads the
 * theme's first preview image through Glide at a fixed size and shows a spinner until
 * ThemeImageTarget swaps it for the image. The row's button icon is set from the item's cache
 * flag. When a row is recycled, its image and Glide request are cleared and its scanning view is
 * stopped. refreshBtn and updateDownloadingStatus are public so a caller can restyle a row's
 * button while a theme downloads.
 */
package com.talsano.shortcut.app.themes.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.compose.runtime.internal.StabilityInferred

import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.talsano.shortcut.app.themes.model.PreviewBean
import com.talsano.shortcut.common.utils.SystemUtils
import com.talsano.shortcut.common.widget.ScanningRoundView
import com.magicwidget.themepack.iconchanger.allfree.BuildConfig
import com.magicwidget.themepack.iconchanger.allfree.R

import com.chad.library.adapter.base.module.LoadMoreModule

@StabilityInferred(parameters = 0)
class ThemesScrollAdapter :
    BaseQuickAdapter<PreviewBean, BaseViewHolder>(R.layout.item_scroll_themes), LoadMoreModule {
    /**
     * The decode size is two thirds of the screen width by twice that height: on a 1080px-wide
     * screen that is 720 by 1440.
     */
    var width = (SystemUtils.screenWidth / 1.5).toInt()
    var height = width * 2

    override fun convert(holder: BaseViewHolder, item: PreviewBean) {
        val imageView = holder.getViewOrNull<ImageView>(R.id.ivPreview)
        val getThemeText = holder.getViewOrNull<TextView>(R.id.tvGetTheme)
        val progressBar = holder.getViewOrNull<ProgressBar>(R.id.progressBar)
        item.theme.apply {
            // If a theme has no preview list, or an empty one, no load starts and the views keep
            // whatever visibility they had before.
            if (preview != null && !preview.isNullOrEmpty()) {
                progressBar?.visibility = View.VISIBLE
                imageView?.visibility = View.GONE
                // Skipping the memory cache means each bind is not served from Glide's in-memory
                // bitmaps, and override decodes at width by height.
                Glide
                    .with(context)
                    .asBitmap()
                    .load(preview!![0])
                    .skipMemoryCache(true)
                    .override(width, height)
                    .into(ThemeImageTarget(imageView, progressBar))
            }
        }

        refreshBtn(context, item.cache, getThemeText)

        val ivTree = holder.getViewOrNull<ImageView>(R.id.ivTree)
        val ivHat = holder.getViewOrNull<ImageView>(R.id.ivHat)
        // Only the themepack flavor hides the tree and hat decorations; every other flavor shows
        // them.
        if (BuildConfig.FLAVOR == "themepack") {
            ivTree?.visibility = View.GONE
            ivHat?.visibility = View.GONE
        } else {
            ivTree?.visibility = View.VISIBLE
            ivHat?.visibility = View.VISIBLE
        }
    }

    override fun onViewRecycled(holder: BaseViewHolder) {
        // Any exception during cleanup is swallowed. Because super is inside the try, it is
        // skipped if an earlier step throws.
        try {
            holder.itemView.findViewById<ImageView>(R.id.ivPreview)?.let { iv ->
                    iv.setImageDrawable(null)
                    Glide.with(iv.context).clear(iv)
                }
            holder.itemView.findViewById<ScanningRoundView>(R.id.srView)?.stopScanning()
            super.onViewRecycled(holder)
        } catch (_: Exception) {
        }
    }

    @SuppressLint("UseCompatLoadingForDrawables")
    fun refreshBtn(context: Context, isOk: Boolean, textView: TextView?) {
        // A null text view is ignored. isOk picks the done icon, otherwise the plain get icon, set
        // at its minimum size on the left of the text.
        if (textView == null) return
        val icon = context.getDrawable(
            if (isOk) R.drawable.icon_themes_detail_get_ok
            else R.drawable.icon_themes_detail_get
        )
        if (icon != null) {
            icon.setBounds(0, 0, icon.minimumWidth, icon.minimumHeight)
            textView.setCompoundDrawables(icon, null, null, null)
        }
    }

    @SuppressLint("UseCompatLoadingForDrawables")
    fun updateDownloadingStatus(
        context: Context,
        progress: Double,
        textView: TextView?,
    ) {
        if (textView == null) return
        val icon = context.getDrawable(R.drawable.icon_themes_detail_get)
        if (icon != null) {
            icon.setBounds(0, 0, icon.minimumWidth, icon.minimumHeight)
            textView.setCompoundDrawables(icon, null, null, null)
        }
        // Progress is a fraction, so 0.42 becomes (42.0).toInt(), shown as 42%.
        textView.text = "${(progress * 100).toInt()}%"
        // Only exactly 1.0 ends the download state, replacing the percentage with the get_theme
        // string and the done icon; 0.999 still shows 99%.
        if (progress == 1.0) {
            textView.setText(R.string.get_theme)
            refreshBtn(context, true, textView)
        }
    }
}

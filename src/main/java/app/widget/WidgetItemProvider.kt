/*
 * Binds a widget entry to a recycler row. It picks the card ratio, width and margins from the
 * source string and row position, then toggles badge, action and ad views from subscription,
 * unlock and remote config state. Last, it loads a preview bitmap through Glide into a
 * WidgetImageTarget. The source string drives almost every branch, so one provider renders
 * home_list, theme_detail, unlock_dialog and widget_library rows differently. Views are fetched
 * with getViewOrNull, so a layout without a given view skips that step. Each visibility toggle
 * sets both states because rows are recycled.
 */
package app.widget

import android.app.Activity
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.bumptech.glide.GenericTransitionOptions
import com.bumptech.glide.Glide
import com.bumptech.glide.TransitionOptions
import com.bumptech.glide.load.resource.bitmap.BitmapTransitionOptions
import com.chad.library.adapter.base.provider.BaseItemProvider
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.talsano.shortcut.common.config.RemoteConfigRepository
import com.talsano.shortcut.common.subscribe.isSubscribed
import com.talsano.shortcut.common.utils.MemoryUtils
import com.talsano.shortcut.common.utils.SystemUtils
import com.talsano.shortcut.common.widget.RatioCardView
import com.talsano.widget.manager.WidgetManager
import com.talsano.widget.model.WidgetInfo
import com.talsano.widget.model.WidgetSize
import com.magicwidget.themepack.iconchanger.allfree.R

/**
 * Generic so it can sit in a multi-type adapter, but convert acts only when the item is a
 * WidgetInfo. Any other item type binds nothing.
 */
open class WidgetItemProvider<T>(
    itemViewType: Int,
    layoutId: Int,
    widgetSize: WidgetSize,
    source: String
) : BaseItemProvider<T>() {

    /**
     * Adapter position of the row that should show the loading spinner in the free-with-ad
     * overlay. The value -1 matches no row. Nothing in this class changes it. convert only reads
     * it.
     */
    var lastPosition: Int = -1

    override val itemViewType: Int = itemViewType

    override val layoutId: Int = layoutId

    override fun convert(helper: BaseViewHolder, data: T) {
        if (data is WidgetInfo) {
            val widgetInfo: WidgetInfo = data
            val cardView: RatioCardView? = helper.getViewOrNull<RatioCardView>(R.id.rootLayout)
            val rootView : RelativeLayout? = helper.getViewOrNull<RelativeLayout>(R.id.rootView)
            // Starts from the configured size. In home_list and theme_detail it is replaced per
            // row, and the chosen value also picks the image URL and the decode dimensions below.
            var widgetSize: WidgetSize = this.widgetSize
            val position = helper.layoutPosition
            val smallPadding = SystemUtils.dpToPxRounded(5)

            if ("home_list" == source || "theme_detail" == source) {
                // Every third row by layout position is a full-width MEDIUM card. Positions 0, 3
                // and 6 get ratio 2 and no margins, while 1, 2, 4 and 5 become square SMALL cards
                // with 5 dp side margins.
                if(position % 3 == 0){
                    // Full width MEDIUM
                    widgetSize = WidgetSize.MEDIUM
                    cardView?.layoutParams?.width = ViewGroup.LayoutParams.MATCH_PARENT
                    cardView?.ratio = 2f
                    rootView?.layoutParams?.width = ViewGroup.LayoutParams.MATCH_PARENT
                    (rootView?.layoutParams as? ViewGroup.MarginLayoutParams)?.apply {
                        // Margins are set in both branches because a recycled row may still carry
                        // the other branch's values.
                        marginEnd = 0
                        marginStart = 0
                        // Assigning layoutParams back makes the view apply the changed margins on
                        // its next layout.
                        rootView?.layoutParams = this
                    }
                    rootView?.setPadding(smallPadding, 0, smallPadding,0)

                }else{
                    // SMALL with side margins
                    widgetSize = WidgetSize.SMALL
                    rootView?.layoutParams?.width = ViewGroup.LayoutParams.MATCH_PARENT
                    cardView?.ratio = 1f
                    (rootView?.layoutParams as? ViewGroup.MarginLayoutParams)?.apply {
                        marginStart = smallPadding
                        marginEnd = smallPadding
                        rootView?.layoutParams = this
                    }
                    rootView?.setPadding(0, 0, 0,0)
                }

            } else {
                // Other sources keep the configured size: MEDIUM cards are twice as wide as tall,
                // and all others are square.
                if (widgetSize == WidgetSize.MEDIUM) {
                    cardView?.ratio = 2f
                } else {
                    cardView?.ratio = 1f
                }
                if(widgetSize == WidgetSize.SMALL)
                    // A SMALL card takes half of the screen width minus 60 dp. For example, a 1080
                    // px screen at density 3 gives (1080 - 180) * 0.5 = 450 px.
                    cardView?.layoutParams?.width =
                        (((SystemUtils.screenWidth - SystemUtils.dpToPxRounded(60)) * 0.5).toInt())
            }
            val vip = helper.getViewOrNull<ImageView>(R.id.ivVip)
            // Subscription and unlock state are read once here and reused by the get-label and
            // ad-overlay checks below.
            val isSubscribed = isSubscribed()
            val isUnlocked = WidgetManager.isUnlocked(widgetInfo)
            
            // The VIP corner shows only in home_list or unlock_dialog, for a VIP widget, when not
            // subscribed, and when the remote value vip_corner_show equals "1", which is also the
            // fallback passed in.
            if (("home_list" == source || "unlock_dialog" == source)
                && widgetInfo.isVip()
                && !isSubscribed()
                && "1" == RemoteConfigRepository.getString("vip_corner_show", "1")
            ) {
                vip?.setVisibility(View.VISIBLE)
            } else {
                vip?.setVisibility(View.GONE)
            }
            
            val tvGet = helper.getViewOrNull<TextView>(R.id.tvGet)
            // The get label shows only in theme_detail. Even there it needs a non-VIP widget, an
            // unlocked one, or a subscription.
            if ((widgetInfo.isVip() && !isUnlocked && !isSubscribed) || source != "theme_detail") {
                tvGet?.setVisibility(View.GONE)
            } else {
                tvGet?.setVisibility(View.VISIBLE)
            }

            val ivPhotoEdit = helper.getViewOrNull<ImageView>(R.id.ivPhotoEdit)
            if ("home_list" == source && "photo" == widgetInfo.category) {
                ivPhotoEdit?.setVisibility(View.VISIBLE)
            } else {
                ivPhotoEdit?.setVisibility(View.GONE)
            }

            val ivDel = helper.getViewOrNull<View>(R.id.ivDel)
            val ivWidgetAdded = helper.getViewOrNull<View>(R.id.ivWidgetAdded)
            if ("widget_library" == source) {
                // In the library, a nonzero widgetId shows the added badge in place of the delete
                // button.
                if (widgetInfo.widgetId != 0) {
                    ivDel?.setVisibility(View.GONE)
                    ivWidgetAdded?.setVisibility(View.VISIBLE)
                } else {
                    ivDel?.setVisibility(View.VISIBLE)
                    ivWidgetAdded?.setVisibility(View.GONE)
                }
            } else {
                ivDel?.setVisibility(View.GONE)
                ivWidgetAdded?.setVisibility(View.GONE)
            }

            val flFreeWithAd = helper.getViewOrNull<FrameLayout>(R.id.flFreeWithAd)
            val tvFreeWithAd = helper.getViewOrNull<TextView>(R.id.tvFreeWithAd)
            val lvLoading = helper.getViewOrNull<ProgressBar>(R.id.lvLoading)

            // Locked VIP widgets in theme_detail show the free-with-ad overlay. The row whose
            // adapter position equals lastPosition shows the spinner instead of the label.
            if (!isSubscribed && widgetInfo.isVip() && !isUnlocked && "theme_detail" == source) {
                if (lastPosition != helper.getAdapterPosition()) {
                    flFreeWithAd?.setVisibility(View.VISIBLE)
                    tvFreeWithAd?.setVisibility(View.VISIBLE)
                    lvLoading?.setVisibility(View.GONE)
                } else {
                    flFreeWithAd?.setVisibility(View.VISIBLE)
                    tvFreeWithAd?.setVisibility(View.GONE)
                    lvLoading?.setVisibility(View.VISIBLE)
                }
            } else {
                // Outside that case the whole overlay is hidden, and its inner views are put back
                // to the label state.
                tvFreeWithAd?.setVisibility(View.VISIBLE)
                lvLoading?.setVisibility(View.GONE)
                flFreeWithAd?.setVisibility(View.GONE)
            }

            val iv = helper.getViewOrNull<ImageView>(R.id.ivBg)
            
            // --- Image Loading (Glide) ---
            if (iv != null) {
                // The image fills the card and is center-cropped, so the decode size below sets
                // resolution, not display size.
                iv.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT
                iv.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT
                iv.setScaleType(ImageView.ScaleType.CENTER_CROP)
                
                var url: String? = null
                val photos = widgetInfo.photos
                // URL order is as follows. Use photoPreview if the first photo list is non-empty
                // and a preview exists, otherwise that list's first entry. If still empty, use the
                // size-specific image, then img. For example, no photos, SMALL size and an empty
                // imgS fall through to img.
                if (photos != null && photos.first?.isNotEmpty() == true) {
                    url = photos.first?.get(0)

                    // Prefer the photo preview when present
                    if (!TextUtils.isEmpty(widgetInfo.photoPreview)) {
                        url = widgetInfo.photoPreview
                    }
                }
                if (TextUtils.isEmpty(url)) url = when (widgetSize) {
                    WidgetSize.SMALL -> widgetInfo.imgS
                    WidgetSize.MEDIUM -> widgetInfo.imgM
                    WidgetSize.LARGE -> widgetInfo.imgL
                }
                if (TextUtils.isEmpty(url)) url = widgetInfo.img
                
                try {
                    // Check context validity
                    val context = iv.context
                    // Glide rejects requests tied to a destroyed Activity, so the bind stops here.
                    // Returning is harmless because nothing in convert follows this block.
                    if (context is Activity && context.isDestroyed) return

                    // Skipping the memory cache means each rebind decodes the image again instead
                    // of reusing a cached bitmap.
                    val builder = Glide.with(iv.context)
                        .asBitmap()
                        .load(url)
                        .skipMemoryCache(true)

                    // Choose the transition based on memory state
                    val requestOptions: TransitionOptions<*, in android.graphics.Bitmap> = if (MemoryUtils.isLowMemory(iv.context)) {
                        GenericTransitionOptions.withNoTransition()
                    } else {
                        BitmapTransitionOptions.withCrossFade(300)
                    }

                    // Always size the image
                    val dimensions: Pair<Int, Int> =
                        WidgetManager.getWidgetDimensions(widgetSize)
                    builder.transition(requestOptions)
                    // Decodes at the widget's pixel dimensions for the row's size, not at the
                    // view's measured size.
                    builder.override(
                        dimensions.first,
                        dimensions.second
                    )
                    
                    // The placeholder color stays until WidgetImageTarget clears it on a matching
                    // result. A failed load leaves the placeholder in place.
                    cardView?.setCardBackgroundColor(
                        ContextCompat.getColor(iv.getContext(), R.color.placeholder_color)
                    )
                    
                    // Setting the tag before the load starts lets the target drop results that
                    // arrive after this row has been rebound to a different URL.
                    iv.setTag(url)
                    builder.into(WidgetImageTarget(iv, url, cardView))
                } catch (e: Exception) {
                   // Ignore loading errors in list
                }
            }
        }
    }

    /**
     * Open so that subclasses can supply their own source and size. convert reads them through
     * these properties, so overrides take effect.
     */
    open val source: String = source
    open val widgetSize: WidgetSize = widgetSize
}

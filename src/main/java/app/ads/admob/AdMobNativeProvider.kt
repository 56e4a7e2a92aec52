/*
 * Loads AdMob native ads into a per-slot cache and renders them into a host layout. loadAd answers
 * at once from adsBySlot when it holds an ad. Otherwise it starts an AdLoader whose events reach
 * the caller through AdCallbackHolder and AdMobListener. takeAd removes the oldest cached ad and
 * wraps it in AdMobNativeAdHolder. render binds such a wrapper's views inside a NativeAdView that
 * replaces the parent's children.
 */
package app.ads.admob

import ads.loader.NativeAd2
import ads.loader.NativeAdConfig
import ads.loader.NativeAdManagerInterface
import ads.loader.NativeViewHolder
import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import app.log.Logger
import ads.callback.AdCallbackHolder
import adevents.AdEventListener
import adlistener.AdListener2
import com.applovin.exoplayer2.a.AdMobNativeLoadedListener
import com.bumptech.glide.Glide
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.formats.NativeAdOptions
import com.google.android.gms.ads.nativead.MediaView
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView
import w4.AdConfig
import w4.AdLoaderOptions
import java.util.concurrent.ConcurrentHashMap

class AdMobNativeProvider(
    private val requestConfigurator: AdConfig?, private val requestModifier: AdLoaderOptions?
) : NativeAdManagerInterface {
    /**
     * This is read when each load starts, so a value set afterwards only affects later loads.
     */
    var slotTracker: AdEventListener? = null
    /**
     * Cached ads are keyed by slot unit id; the map is concurrent, but each list is a plain
     * ArrayList.
     */
    val adsBySlot = ConcurrentHashMap<String, MutableList<NativeAd>>()

    override fun render(
        context: Context, admNativeAD: NativeAd2<*>, parent: ViewGroup, config: NativeAdConfig
    ) {
        // Wrappers around anything other than an AdMob NativeAd are ignored without rendering.
        val native = admNativeAD.ad as? NativeAd ?: return

        val inflater = parent.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val nativeAdView = inflater.inflate(config.layoutId, null)

        var adHolder: NativeViewHolder

        // A view found by id that doesn't fit its holder field throws here, and rendering then
        // uses NativeViewHolder.EMPTY.
        try {
            adHolder = NativeViewHolder()

            adHolder.view = nativeAdView
            adHolder.headline = nativeAdView.findViewById(config.titleId)
            adHolder.body = nativeAdView.findViewById(config.descId)
            adHolder.callToAction = nativeAdView.findViewById(config.buttonId)
            adHolder.media = nativeAdView.findViewById(config.mediaViewId)
            adHolder.icon = nativeAdView.findViewById(config.iconId)
        } catch (e: ClassCastException) {
            Logger.log("Could not cast from id in ADMNativeViewBinder to expected View type ${e.message}")
            adHolder = NativeViewHolder.EMPTY
        }
        val adType = adHolder.view

        // The layout's root must be a NativeAdView; when the holder has no view, nothing is added
        // to the parent.
        val view = adType as NativeAdView? ?: return

        // Each text asset is written into its view, and that view is registered with the
        // NativeAdView; these views must be TextViews.
        adHolder.headline?.let { headlineView ->
            (headlineView as TextView).text = native.headline
            view.headlineView = adHolder.headline
        }

        adHolder.body?.let { bodyView ->
            (bodyView as TextView).text = native.body
            view.bodyView = adHolder.body
        }

        adHolder.callToAction?.let { callToActionView ->
            (callToActionView as TextView).text = native.callToAction
            view.callToActionView = adHolder.callToAction
        }

        // Media is registered only for a MediaView, and the ImageViews added to it are set to keep
        // their aspect ratio.
        if (adHolder.media is MediaView) {
            (adHolder.media as? ViewGroup)?.setOnHierarchyChangeListener(ImageAdjustListener())
            view.mediaView = (adHolder.media as? MediaView)
        }

        adHolder.icon?.let { iconView ->
            view.iconView = iconView
            native.icon?.let { icon ->
                val uri = icon.uri

                // Glide refuses to start a load for a destroyed activity, so the icon load is
                // skipped while its activity is finishing or destroyed. return@let leaves only
                // this block, and the ad is still bound below.
                if (iconView.context is Activity) {
                    if ((iconView.context as Activity).isFinishing ||
                        ((iconView.context as Activity).isDestroyed)
                    ) return@let
                }

                if (uri != null) Glide.with(iconView.context)
                    .load(uri)
                    .into(iconView)
            }
        }

        view.setNativeAd(native)

        /* Ensure that the parent view doesn't already contain an ad view. */
        parent.removeAllViews()

        /* Place the AdView into the parent. */
        parent.addView(adHolder.view)
    }

    /**
     * This creates an empty list for an unseen slot as a side effect, so the first query for a
     * slot returns false and leaves an entry behind.
     */
    override fun hasAd(slotUnitId: String): Boolean {
        if (adsBySlot[slotUnitId] == null) adsBySlot[slotUnitId] =
            ArrayList()
        val unloaded = adsBySlot[slotUnitId]!!

        val has = unloaded.size > 0
        Logger.log("admob contains $slotUnitId ? $has")
        return has
    }

    override fun takeAd(slotUnitId: String): NativeAd2<*>? {
        if (hasAd(slotUnitId)) {
            val unloaded = adsBySlot[slotUnitId]
            if (unloaded != null && unloaded.size > 0) {
                // Entries are taken oldest first, and the returned holder's destroy releases the
                // AdMob ad.
                val admNativeAD = unloaded[0]
                val nativeAd = AdMobNativeAdHolder(admNativeAD)
                unloaded.remove(admNativeAD)
                return nativeAd
            }
        }
        return null
    }

    override fun loadAd(
        context: Context, slotUnitId: String, callback: AdListener2
    ) {
        // A cached ad reports success at once without a network request.
        val hasCache = hasAd(slotUnitId)
        if (hasCache) {
            callback.onAdLoaded(slotUnitId)
            return
        }
        val builder = AdLoader.Builder(context, slotUnitId)
            .forNativeAd(AdMobNativeLoadedListener(this, slotUnitId, 7))
            .withAdListener(
                AdMobListener(
                    slotUnitId, AdCallbackHolder(slotUnitId, callback, slotTracker)
                )
            )
            .withNativeAdOptions(
                NativeAdOptions.Builder()
                    .setAdChoicesPlacement(NativeAdOptions.ADCHOICES_TOP_LEFT).build()
            )
            .build()
        val builder2 = AdRequest.Builder()
        // Both optional configurers edit the same request builder, with requestModifier first.
        requestModifier?.configure(builder2)
        requestConfigurator?.configure(builder2)
        val request = builder2.build();
        builder.loadAd(request)
    }

    class AdMobNativeAdHolder(private val nativeAd: NativeAd) : NativeAd2<NativeAd>(nativeAd) {
        override fun destroy() {
            nativeAd.destroy()
        }
    }

    /* Lets images added to the media view keep their aspect ratio. */
    class ImageAdjustListener : ViewGroup.OnHierarchyChangeListener {
        override fun onChildViewAdded(parentView: View, child: View) {
            if (child is ImageView) child.adjustViewBounds = true
        }

        override fun onChildViewRemoved(parentView: View, child: View) {}
    }

    /**
     * This is true only for wrappers holding an AdMob NativeAd, which is the same test render uses
     * before binding.
     */
    override fun isNativeAd(admNativeAD: NativeAd2<*>): Boolean {
        return admNativeAD.ad is NativeAd
    }
}

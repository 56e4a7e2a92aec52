/*
 * Keeps loaded MAX banner views in per-unit-id lists and hands them out one at a time.
 * loadBannerAd builds a MaxAdView whose format and height follow the requested size, then attaches
 * an AppLovinAdListener whose loaded hook stops auto refresh, sets a revenue listener and appends
 * the view to the cache. getBannerAd then takes the first cached view for that id and wraps it in
 * an AdBanner whose destroy destroys the view. showBannerAd moves the view into a container.
 * hasBannerAd is the shared check; both getBannerAd and loadBannerAd call it first.
 */
package ads.applovin

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import app.banner.AdBanner
import app.banner.BannerAdProvider
import app.log.Logger
import ads.callback.AdCallbackHolder
import adevents.AdEventListener
import adlistener.AdListener2
import com.applovin.exoplayer2.a.MaxBannerNativeRevenueListener
import com.applovin.mediation.MaxAdFormat
import com.applovin.mediation.ads.MaxAdView
import com.synovik.mediation.banner.AdmBannerSize
import java.util.concurrent.ConcurrentHashMap

internal class AppLovinBannerPool : BannerAdProvider {


    /**
     * Maps a slot unit id to views that loaded but have not yet been handed out. hasBannerAd puts
     * an empty list in for any id it is asked about.
     */
    val cache = ConcurrentHashMap<String, MutableList<MaxAdView>>()

    /**
     * Read when a load starts and passed into that load's AdCallbackHolder, so a later change does
     * not reach loads already started.
     */
    var adConfig: AdEventListener? = null

    /**
     * Overwritten by every loadBannerAd call and read only inside it to pick the view format.
     */
    private var bannerSize: AdmBannerSize? = null

    /**
     * Claims only banners whose wrapped ad is a MaxAdView, so banners from other providers are
     * left alone.
     */
    override fun ownsBanner(admBannerAD: AdBanner<*>): Boolean {
        if (admBannerAD.ad is MaxAdView)
            return true
        return false
    }

    override fun getBannerAd(slotUnitId: String): AdBanner<*>? {
        if (hasBannerAd(slotUnitId)) {
            val cachedList = cache[slotUnitId]
            if (cachedList != null && cachedList.size > 0) {
                val cachedBanner = cachedList[0]
                val result = object : AdBanner<MaxAdView>(cachedBanner) {
                    override fun destroy() {
                        cachedBanner.destroy()
                    }
                }
                // The view is removed once wrapped so the same cached view is never handed out
                // twice; the caller now owns it and destroys it through the wrapper.
                cachedList.remove(cachedBanner)
                return result
            }
        }
        return null
    }

    /**
     * Besides answering, this creates the id's empty list on first use, so later code can use
     * cache[slotUnitId]!!.
     */
    override fun hasBannerAd(slotUnitId: String): Boolean {
        if (cache[slotUnitId] == null) {
            cache[slotUnitId] = ArrayList()
        }

        val cached = cache[slotUnitId]!!.size > 0
        Logger.log("applovin contains $slotUnitId ? $cached")
        return cached
    }

    /**
     * A view can have only one parent, so it is detached from any earlier container first; adding
     * it while it still has a parent would throw IllegalStateException.
     */
    override fun showBannerAd(context: Context, banner: AdBanner<*>, container: ViewGroup) {
        if (banner.ad is MaxAdView) {
            val view = banner.ad as View
            val parent = view.parent
            (parent as? ViewGroup)?.removeView(view)
            container.addView(view)
        }
    }

    override fun loadBannerAd(
        context: Context,
        slotUnitId: String,
        admBannerSize: AdmBannerSize,
        listener: AdListener2
    ) {
        this.bannerSize = admBannerSize

        // A cached view for this id counts as a load. The listener is told at once and no new
        // request is made.
        if (hasBannerAd(slotUnitId)) {
            listener.onAdLoaded(slotUnitId)
            return
        }

        // Sizes are compared by identity. large gives an MREC at 250 dp tall, medium gives the
        // two-argument MaxAdView at 90 dp, and anything else gives a BANNER at 50 dp; the width
        // always matches the parent.
        val view = when {
            bannerSize === AdmBannerSize.large -> MaxAdView(
                slotUnitId,
                MaxAdFormat.MREC,
                context
            ).apply {
                layoutParams = FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    dpToPx(context, 250f)
                )
            }
            bannerSize === AdmBannerSize.medium -> MaxAdView(slotUnitId, context).apply {
                layoutParams = FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    dpToPx(context, 90f)
                )
            }
            else -> MaxAdView(slotUnitId, MaxAdFormat.BANNER, context).apply {
                layoutParams = FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    dpToPx(context, 50f)
                )
            }
        }
        // The AdCallbackHolder built around the caller's listener and adConfig is what the base
        // class forwards events to after this override runs.
        val appLovinAdListener = object :
            AppLovinAdListener(slotUnitId, AdCallbackHolder(slotUnitId, listener, adConfig)) {
            override fun notifyLoaded(unitId: String) {
                // Auto refresh is stopped so the view waits in the cache with the ad it just
                // loaded.
                view.stopAutoRefresh()
                if (cache[unitId] == null) {
                    cache[unitId] = ArrayList()
                }
                view.setRevenueListener(MaxBannerNativeRevenueListener(unitId, this@AppLovinBannerPool, 11))

                // The list normally exists already from hasBannerAd; the null check above covers a
                // list that is missing anyway.
                cache[unitId]!!.add(view)
                Logger.log("applovin put $unitId into cache ")
            }
        }
        view.setListener(appLovinAdListener)

        // The result arrives only through the listener set above; a success ends with the view in
        // cache under slotUnitId.
        view.loadAd()
    }

    companion object {

        /**
         * Rounds to the nearest pixel. For example, 50 dp at density 2.75 gives 137.5 + 0.5 = 138.
         * A null context throws NullPointerException.
         */
        fun dpToPx(context: Context?, dp: Float): Int {
            val scale = context!!.resources.displayMetrics.density
            return (dp * scale + 0.5f).toInt()
        }
    }
}

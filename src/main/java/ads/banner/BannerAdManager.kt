/*
 * Loads AdMob banner views per unit id, keeps loaded views in a list for each id, and hands out
 * each view once. loadBannerAd builds a sized AdView whose BannerLoadListener appends it to
 * viewCache on success. getBannerAd removes the first cached view and wraps it in a
 * BannerAdHolder, and showBannerAd attaches the wrapped view to a container. hasBannerAd gates
 * both loading and taking.
 */
package ads.banner

import android.content.Context
import android.view.ViewGroup
import app.banner.AdBanner
import app.banner.BannerAdProvider
import app.log.Logger
import ads.callback.AdCallbackHolder
import adevents.AdEventListener
import adlistener.AdListener2
import w4.AdConfig
import w4.AdLoaderOptions
import com.applovin.exoplayer2.a.AdMobPaidEventListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.synovik.mediation.banner.AdmBannerSize
import java.util.concurrent.ConcurrentHashMap

class BannerAdManager(
    private val requestCustomizer: AdConfig?,
    private val extraRequestCustomizer: AdLoaderOptions?,
) : BannerAdProvider {

    var config: AdEventListener? = null

    /**
     * Lists are created on demand by hasBannerAd or the load listener. A list can stay empty after
     * all its views have been taken.
     */
    val viewCache =
        ConcurrentHashMap<String, MutableList<AdView>>()

    /**
     * Example: with two cached views for an id, the first call returns the one added first and
     * leaves one, the second returns that one, and a third returns null. After the call the caller
     * owns the view.
     */
    override fun getBannerAd(slotUnitId: String): AdBanner<*>? {
        if (hasBannerAd(slotUnitId)) {
            val adView = viewCache[slotUnitId]
            if (adView != null && adView.size > 0) {
                val view = adView[0]
                val data = BannerAdHolder(view)
                adView.remove(view)
                return data;
            }
        }
        return null;
    }

    override fun ownsBanner(admBannerAD: AdBanner<*>): Boolean {
        return admBannerAD.ad is AdView;
    }

    /**
     * Has a side effect: it creates an empty list for an unseen id, so the key exists after any
     * call.
     */
    override fun hasBannerAd(slotUnitId: String): Boolean {
        if (viewCache[slotUnitId] == null) {
            viewCache[slotUnitId] = mutableListOf()
        }
        val contains = viewCache[slotUnitId]!!.size > 0
        Logger.log("admob contains $slotUnitId ? $contains")
        return contains
    }


    override fun showBannerAd(
        context: Context,
        banner: AdBanner<*>,
        group: ViewGroup,
    ) {
        // Banners from other providers are ignored, using the same type test as ownsBanner.
        if (banner.ad is AdView) {
            val adView = banner.ad
            // Detach from a previous container before attaching to the new one
            if (adView.parent as? ViewGroup != null) {
                (adView.parent as ViewGroup).removeView(adView);
            }
            // addView throws IllegalStateException when the child already has a parent, which the
            // detach above prevents.
            group.addView(adView);
        }
    }


    override fun loadBannerAd(
        context: Context,
        slotUnitId: String,
        bannerSize: AdmBannerSize,
        listener: AdListener2,
    ) {

        // Loading is skipped while any view is cached for the id. Calls that overlap before a load
        // completes can each add a view. On a failed load nothing is cached.
        if (slotUnitId.isNotEmpty() && !hasBannerAd(slotUnitId)) {
            val adView = AdView(context)
            // Sizes map as follows: large gives the 300x250 medium rectangle, medium gives the
            // 320x100 large banner, and any other value gives the standard 320x50 banner.
            when (bannerSize) {
                AdmBannerSize.large -> {
                    adView.adSize = AdSize.MEDIUM_RECTANGLE
                }

                AdmBannerSize.medium -> {
                    adView.adSize = AdSize.LARGE_BANNER
                }

                else -> {
                    adView.adSize = AdSize.BANNER
                }
            }
            adView.adUnitId = slotUnitId
            val customizer = AdRequest.Builder()
            extraRequestCustomizer?.configure(customizer)
            requestCustomizer?.configure(customizer)
            val request = customizer.build()
            val adcallback = AdCallbackHolder(slotUnitId, listener, config)
            // Load results reach listener through the AdCallbackHolder, which also receives
            // config.
            adView.adListener = BannerLoadListener(slotUnitId, this, adView, adcallback)
            adView.loadAd(request)
        } else {
            if (slotUnitId.isEmpty()) listener.onAdFailed(slotUnitId) else listener.onAdLoaded(slotUnitId)
        }
    }

    /**
     * BannerAdListener calls onLoaded before notifying the holder, so the view is already in
     * viewCache when the caller's onAdLoaded runs, and getBannerAd can take it at once.
     */
    private class BannerLoadListener(
        unitId: String,
        val manager: BannerAdManager,
        val view: AdView,
        listener: AdCallbackHolder?,
    ) :
        BannerAdListener(unitId, listener) {

        override fun onLoaded(unitId: String) {
            // loadBannerAd's call to hasBannerAd normally creates the list already. This check
            // keeps onLoaded from depending on that.
            if (manager.viewCache[unitId] == null) {
                manager.viewCache[unitId] = ArrayList()
            }
            view.onPaidEventListener =
                AdMobPaidEventListener(unitId, view, manager, 5)
            manager.viewCache[unitId]!!.add(view);
            Logger.log("admob put $unitId into cache ")
        }


    }


    private class BannerAdHolder(val view: AdView) : AdBanner<AdView>(view) {
        /**
         * After getBannerAd this holder is the view's only owner, because the view was removed
         * from viewCache. Destroying it here cannot affect a cached view.
         */
        override fun destroy() {
            view.destroy()
        }
    }


}

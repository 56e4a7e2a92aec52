/*
 * Loads app open ads through the Google Mobile Ads SDK, keeps at most one loaded ad per unit id in
 * a concurrent cache, and shows each ad once. loadAd starts a request whose AppOpenLoadCallback
 * stores the ad with its AdCallbackHolder on success. isAdLoaded and showAd read that cache, and
 * showAd evicts the entry, so a new load is needed before the next show. Callers must load before
 * showing.
 */
package ads.appopen

import android.app.Activity
import android.content.Context
import android.util.Pair
import app.log.Logger
import ads.FullScreenAdCallback
import ads.callback.AdCallbackHolder
import adevents.AdEventListener
import adlistener.AdListener2
import ads.common.AdProvider
import w4.AdConfig
import w4.AdLoaderOptions
import com.applovin.exoplayer2.a.AppOpenPaidEventListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.appopen.AppOpenAd
import java.util.concurrent.ConcurrentHashMap

class AppOpenAdManager(
    private val requestCustomizer: AdConfig?,
    private val extraRequestCustomizer: AdLoaderOptions?,
) : AdProvider {

    /**
     * Passed by reference into each AdCallbackHolder that loadAd creates, so reassigning it
     * affects only loads started afterwards.
     */
    var config: AdEventListener? = null

    /**
     * Keyed by unit id. An entry is written only after a successful load and removed when the ad
     * is shown, so an entry with a non-null ad means the ad is ready to show.
     */
    val adCache =
        ConcurrentHashMap<String, Pair<AppOpenAd?, AdCallbackHolder?>>()

    override fun loadAd(context: Context, slotUnitId: String, listener: AdListener2?) {
        Logger.log("start load admob $slotUnitId")
        // An empty id or an id with a ready ad skips the request. A second call made before an
        // earlier load finishes starts another request, and whichever completes last replaces the
        // cached pair.
        if (slotUnitId.isNotEmpty() && !isAdLoaded(slotUnitId)) {
            val adcallback = AdCallbackHolder(slotUnitId, listener, config)
            val customizer = AdRequest.Builder()
            // extraRequestCustomizer runs first and requestCustomizer runs last on the same
            // builder.
            extraRequestCustomizer?.configure(customizer)
            requestCustomizer?.configure(customizer)
            val request = customizer.build()
            AppOpenAd.load(context,
                slotUnitId,
                request,
                AppOpenAd.APP_OPEN_AD_ORIENTATION_PORTRAIT,
                AppOpenLoadCallback(slotUnitId, this, adcallback))
        } else {
            // Already cached (or no unit id): hand the new listener to the cached ad and report it as loaded
            adCache[slotUnitId]?.second?.listener = listener
            if (slotUnitId.isEmpty()) listener?.onAdFailed(slotUnitId) else listener?.onAdLoaded(slotUnitId)
        }

    }

    /**
     * Bridges SDK load results to the manager. On success it wires show and dismiss events and
     * caches the ad before notifying, so a caller reacting to onAdLoaded already finds isAdLoaded
     * true.
     */
    private class AppOpenLoadCallback(
        val slotUnitId: String,
        val manager: AppOpenAdManager,
        val callback: AdCallbackHolder?,
    ) : AppOpenAd.AppOpenAdLoadCallback() {
        override fun onAdLoaded(ad: AppOpenAd) {
            Logger.log("admob loaded $slotUnitId")
            ad.fullScreenContentCallback = FullScreenAdCallback(slotUnitId, callback)
            Logger.log("admob put $slotUnitId into cache ")
            manager.adCache[slotUnitId] = Pair(ad, callback)
            callback?.onAdLoaded(slotUnitId)
        }

        /**
         * Nothing is cached on failure, so the next loadAd for this id sends a new request.
         */
        override fun onAdFailedToLoad(loadAdError: LoadAdError) {
            Logger.log("admob failed $slotUnitId")
            callback?.onAdFailed(slotUnitId)
        }
    }


    override fun isAdLoaded(slotUnitId: String): Boolean {

        return adCache[slotUnitId]?.first != null;
    }

    /**
     * Does nothing when no ad is cached for the id. context must be an Activity, or the cast
     * throws ClassCastException before show is reached.
     */
    override fun showAd(context: Context, slotUnitId: String) {
        val ad = adCache[slotUnitId];
        if (ad?.first != null) {
            ad.first!!.onPaidEventListener =
                AppOpenPaidEventListener(slotUnitId, ad.first, this, 3)
            ad.first!!.show(context as Activity);
            // An app open ad is shown only once
            adCache.remove(slotUnitId)
        }
    }


}

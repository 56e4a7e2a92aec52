/*
 * Loads and shows AppLovin MAX app-open ads per slot id, keeping each loaded ad with its callback
 * holder in a concurrent cache. loadAd creates a MaxAppOpenAd whose listener stores it in the
 * cache on success and forwards load, show, close and failure events to the holder. showAd takes a
 * cached ad, shows it and drops it from the cache, so the next show needs a fresh load.
 */
package app.ads

import android.content.Context
import android.util.Pair
import app.log.Logger
import ads.callback.AdCallbackHolder
import adevents.AdEventListener
import adlistener.AdListener2
import com.applovin.exoplayer2.a.MaxFullScreenRevenueListener
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.ads.MaxAppOpenAd
import ads.common.AdProvider
import java.util.concurrent.ConcurrentHashMap

class AppOpenAdProvider : AdProvider {
    /**
     * Only ads that finished loading enter this map, and an entry's presence is exactly what
     * isAdLoaded reports.
     */
    val cache = ConcurrentHashMap<String, Pair<MaxAppOpenAd, AdCallbackHolder?>>()
    var adConfig: AdEventListener? = null

    override fun loadAd(context: Context, slotUnitId: String, listener: AdListener2?) {
        Logger.log("start load applovin $slotUnitId")
        if (slotUnitId.isNotEmpty() && !isAdLoaded(slotUnitId)) {
            val holder = AdCallbackHolder(slotUnitId, listener, adConfig)
            MaxAppOpenAd(slotUnitId, context).apply {
                setListener(AppOpenAdListener(slotUnitId, this@AppOpenAdProvider, this, holder))
                loadAd()
            }
        } else {
            // For an already loaded slot, swaps the holder's listener to the new caller and
            // reports loaded at once. An empty id reports failure instead, with nothing loaded.
            cache[slotUnitId]?.second?.listener = listener
            if (slotUnitId.isEmpty()) listener?.onAdFailed(slotUnitId) else listener?.onAdLoaded(slotUnitId)
        }
    }

    override fun isAdLoaded(slotUnitId: String): Boolean {
        return cache[slotUnitId]?.first != null
    }

    override fun showAd(context: Context, slotUnitId: String) {
        cache[slotUnitId]?.first?.run {
            setRevenueListener(MaxFullScreenRevenueListener(slotUnitId, this@AppOpenAdProvider, 12))
            showAd()
            // Removed after showAd so the same ad is not shown twice. The holder still gets shown
            // and closed events because the ad's listener keeps its own reference.
            cache.remove(slotUnitId)
        }
    }

    class AppOpenAdListener(
        val slotUnitId: String,
        val provider: AppOpenAdProvider,
        val appOpenAd: MaxAppOpenAd,
        val holder: AdCallbackHolder?
    ) : MaxAdListener {
        override fun onAdLoaded(ad: MaxAd) {
            Logger.log("applovin loaded $slotUnitId")
            Logger.log("applovin put $slotUnitId into cache ")
            provider.cache[slotUnitId] = Pair(appOpenAd, holder)
            holder?.onAdLoaded(slotUnitId)
        }

        override fun onAdClicked(ad: MaxAd) {

        }

        override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {

        }

        override fun onAdDisplayed(ad: MaxAd) {
            Logger.log("applovin shown $slotUnitId")
            holder?.onAdShown(slotUnitId)
        }

        override fun onAdHidden(ad: MaxAd) {
            Logger.log("applovin closed $slotUnitId")
            holder?.onAdClosed(slotUnitId)
        }

        override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
            Logger.log("applovin failed $slotUnitId")
            holder?.onAdFailed(slotUnitId)
        }
    }

}

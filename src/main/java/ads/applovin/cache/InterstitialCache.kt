/*
 * Keeps loaded interstitials keyed by unit id, each paired with the callback holder to use when
 * shown, and the set of unit ids whose load is under way; InterstitialCacheListener adds to and
 * removes from both.
 */
package ads.applovin.cache

import android.util.Pair
import app.log.Logger
import com.applovin.mediation.ads.MaxInterstitialAd
import ads.callback.AdCallbackHolder
import adevents.AdEventListener
import app.adcache.CacheInterface
import java.util.HashSet
import java.util.concurrent.ConcurrentHashMap

class InterstitialCache : CacheInterface {
    val cachedAds = ConcurrentHashMap<String, Pair<MaxInterstitialAd, AdCallbackHolder>>()
    val loadingUnits = HashSet<String>()
    internal var listener: AdEventListener? = null

    override fun isLoaded(slotUnitId: String): Boolean {
        // A missing key yields null here, so unknown unit ids report false.
        val loaded = cachedAds[slotUnitId]?.first != null
        Logger.log("applovin contains $slotUnitId ? $loaded")
        return loaded

    }

    fun setListener(listener: AdEventListener) {
        this.listener = listener
    }
}

package ads.applovin.cache

import android.util.Pair
import app.log.Logger
import com.applovin.mediation.ads.MaxInterstitialAd
import ads.callback.AdCallbackHolder
import ads.callback.AdEventListener
import ads.interstitial.CacheInterface
import java.util.HashSet
import java.util.concurrent.ConcurrentHashMap

/**
 * Holds the loaded interstitials and their callback holders, keyed by unit id, plus the ids whose
 * loads are still in flight.
 */
class InterstitialCache : CacheInterface {
    val cachedAds = ConcurrentHashMap<String, Pair<MaxInterstitialAd, AdCallbackHolder>>()
    val loadingUnits = HashSet<String>()
    private var listener: AdEventListener? = null

    override fun isCached(slotUnitId: String): Boolean {
        // A missing key and a null ad both count as not cached.
        val loaded = cachedAds[slotUnitId]?.first != null
        Logger.log("applovin contains $slotUnitId ? $loaded")
        return loaded

    }

    override fun setListener(listener: AdEventListener) {
        this.listener = listener
    }
}

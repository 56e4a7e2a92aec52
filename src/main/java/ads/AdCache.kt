package ads

import android.util.Pair
import app.adcache.CacheInterface
import w4.AdConfig
import w4.AdLoaderOptions
import app.adlistener.AdCallbackHolder
import app.adlistener.AdEventListener
import com.google.android.gms.ads.interstitial.InterstitialAd
import java.util.concurrent.ConcurrentHashMap

internal class AdCache constructor(private val factory: AdConfig, private val options: AdLoaderOptions) : CacheInterface {

    /**
     * Keyed by ad unit id; the value or its ad may be null.
     */
    val pairCache = ConcurrentHashMap<String, Pair<InterstitialAd, AdCallbackHolder?>?>()
    private var callback: AdEventListener? = null

    /**
     * Loaded only when an entry exists and it holds an ad.
     */
    override fun isLoaded(slotUnitId: String): Boolean {
        val pair = pairCache[slotUnitId]
        return pair != null && pair.first != null
    }

    override fun setCallback(callback: AdEventListener) {
        this.callback = callback
    }
}

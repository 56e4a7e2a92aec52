/*
 * Keeps loaded interstitial ads by unit id, each paired with an optional callback holder, so other
 * code can check whether a slot is ready.
 */
package ads

import android.util.Pair
import app.adcache.CacheInterface
import w4.AdConfig
import w4.AdLoaderOptions
import ads.callback.AdCallbackHolder
import adevents.AdEventListener
import com.google.android.gms.ads.interstitial.InterstitialAd
import java.util.concurrent.ConcurrentHashMap

class AdCache constructor(val factory: AdConfig, val options: AdLoaderOptions) : CacheInterface {

    /**
     * Entries are written by AdLoadCallback.onAdLoaded; a missing key and a null value both count
     * as not loaded.
     */
    val pairCache = ConcurrentHashMap<String, Pair<InterstitialAd, AdCallbackHolder?>?>()
    internal var callback: AdEventListener? = null

    override fun isLoaded(slotUnitId: String): Boolean {
        val pair = pairCache[slotUnitId]
        return pair != null && pair.first != null
    }

    fun setCallback(callback: AdEventListener) {
        this.callback = callback
    }
}

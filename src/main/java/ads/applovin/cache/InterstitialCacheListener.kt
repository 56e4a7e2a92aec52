/*
 * Links one interstitial's load events to InterstitialCache: a successful load stores the ad with
 * its callbacks under the unit id, a failure just clears the in-flight mark, and hiding destroys
 * the ad.
 */
package ads.applovin.cache

import android.util.Pair
import app.log.Logger
import com.applovin.exoplayer2.a.MaxFullScreenRevenueListener
import com.applovin.mediation.ads.MaxInterstitialAd
import ads.callback.AdCallbackHolder

class InterstitialCacheListener(val unitId: String, val callbackWrapper: AdCallbackHolder, val cache: InterstitialCache, val ad: MaxInterstitialAd) : ApplovinAdListener(unitId, callbackWrapper) {
    /**
     * Nothing was stored for a failed load, so only the in-flight mark needs clearing.
     */
    override fun evictFromCache(unitId: String) {
        cache.loadingUnits.remove(unitId)
    }

    override fun markLoaded(unitId: String) {
        cache.loadingUnits.remove(this.unitId)
        // attach the revenue listener, then keep the loaded ad with its callbacks
        ad.setRevenueListener(MaxFullScreenRevenueListener(this.unitId, cache, 13))
        // Overwrites any earlier entry for the same unit id.
        cache.cachedAds[this.unitId] = Pair(ad, callbackWrapper)
        Logger.log("applovin put ${this.unitId} into cache ")

    }

    override fun destroyAd(unitId: String) {
        ad.destroy()
    }
}

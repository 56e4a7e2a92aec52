/*
 * Handles the result of one interstitial load for one unit id. On success it sends the ad's
 * full-screen events to FullScreenAdCallback, stores the ad in the shared AdCache map and tells
 * the holder. On failure it only tells the holder.
 */
package ads

import android.util.Pair
import ads.callback.AdCallbackHolder
import app.log.Logger
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback

class AdLoadCallback internal constructor(
    private val unitId: String,
    private val cache: AdCache,
    private val listener: AdCallbackHolder?
) : InterstitialAdLoadCallback() {

    override fun onAdLoaded(interstitialAd: InterstitialAd) {
        Logger.log("admob loaded $unitId")
        // The content callback is set before the ad goes into the cache, so whoever takes the ad
        // from the cache gets it with shown and closed events already wired.
        interstitialAd.fullScreenContentCallback = FullScreenAdCallback(unitId, listener)
        Logger.log("admob put $unitId into cache ")
        // A new load for the same unit id replaces the older entry.
        cache.pairCache[unitId] = Pair(interstitialAd, listener)
        listener?.onAdLoaded(unitId)
    }

    override fun onAdFailedToLoad(loadAdError: LoadAdError) {
        Logger.log("admob failed $unitId")

        // Nothing is removed from the cache here, so an ad loaded earlier for this id stays
        // usable.
        listener?.onAdFailed(unitId)
    }
}

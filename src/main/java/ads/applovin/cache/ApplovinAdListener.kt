/*
 * Turns AppLovin MAX full-screen ad events into AdListener2 callbacks, always reporting the unit
 * id given at construction rather than the id the SDK passes. Each event also calls a hook,
 * evictFromCache on load failure, markLoaded on load and destroyAd on hide, which subclasses such
 * as InterstitialCacheListener supply. Display failures are only logged.
 */
package ads.applovin.cache

import app.log.Logger
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdListener
import com.applovin.mediation.MaxError
import adlistener.AdListener2
import ads.interstitial.AdListenerInterface

abstract class ApplovinAdListener(val mUnitId: String, val callback: AdListener2?) : AdListenerInterface, MaxAdListener {

    override fun markDisplayed(unitId: String) {}
    override fun markClicked(unitId: String) {}

    override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
        Logger.log("applovin failed $mUnitId -> ${error.message}")
        callback?.onAdFailed(mUnitId)
        evictFromCache(mUnitId)

    }

    override fun onAdClicked(maxAd: MaxAd) {
        callback?.onAdClicked(mUnitId)
        markClicked(mUnitId)
        Logger.log("applovin clicked $mUnitId")
    }

    override fun onAdDisplayFailed(maxAd: MaxAd, error: MaxError) {
        Logger.log("applovin onAdDisplayFailed $mUnitId ${error.message}")
    }

    override fun onAdDisplayed(maxAd: MaxAd) {
        callback?.onAdShown(mUnitId)
        markDisplayed(mUnitId)
        Logger.log("applovin shown $mUnitId")
    }

    /**
     * Callbacks fire before destroyAd, so listeners still see the ad as not yet torn down.
     */
    override fun onAdHidden(maxAd: MaxAd) {
        callback?.onAdClosed(mUnitId)
        destroyAd(mUnitId)
        Logger.log("applovin closed $mUnitId")
    }

    override fun onAdLoaded(maxAd: MaxAd) {
        callback?.onAdLoaded(mUnitId)
        markLoaded(mUnitId)
        Logger.log("applovin loaded $mUnitId")
    }

}

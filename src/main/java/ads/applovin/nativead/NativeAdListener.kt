/*
 * Forwards native ad load, load-failure and click events to an optional AdListener2 under the
 * constructor's unit id. Each AdEventSink mark hook here has an empty body, so the markClicked
 * call on the click path has no effect.
 */
package ads.applovin.nativead

import app.log.Logger
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxError
import com.applovin.mediation.nativeAds.MaxNativeAdListener
import com.applovin.mediation.nativeAds.MaxNativeAdView
import ads.loader.AdEventSink
import adlistener.AdListener2

class NativeAdListener(val mUnitId: String, val callback: AdListener2?) : MaxNativeAdListener(), AdEventSink {
    /**
     * The adUnitId the SDK passes is ignored in favour of mUnitId.
     */
    override fun onNativeAdLoadFailed(adUnitId: String, error: MaxError) {
        Logger.log("applovin failed $mUnitId")
        callback?.onAdFailed(mUnitId)
    }

    override fun onNativeAdLoaded(view: MaxNativeAdView?, maxAd: MaxAd) {
        Logger.log("applovin loaded $mUnitId")
        callback?.onAdLoaded(mUnitId)
    }


    override fun onNativeAdClicked(maxAd: MaxAd) {
        markClicked(mUnitId)
        Logger.log("applovin clicked $mUnitId")
        callback?.onAdClicked(mUnitId)
    }

    override fun markHidden(unitId: String) {

    }

    override fun markClicked(unitId: String) {

    }

    override fun markLoadFailed(unitId: String) {

    }

    override fun markLoaded(unitId: String) {

    }

    override fun markDisplayed(unitId: String) {
    }
}

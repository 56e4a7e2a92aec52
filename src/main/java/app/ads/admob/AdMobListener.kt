/*
 * Relays AdMob ad lifecycle events for one ad unit. Each event is logged with the unit id and
 * forwarded to an optional AdListener2 callback. Click, close and impression events also pass
 * through the AdEventSink hooks, which are empty here. Load and failure events skip those hooks.
 */
package app.ads.admob

import ads.loader.AdEventSink
import app.log.Logger
import adlistener.AdListener2
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.LoadAdError

class AdMobListener(
    private val unitId: String, private val callback: AdListener2?
) : AdListener(), AdEventSink {
    override fun onAdFailedToLoad(loadAdError: LoadAdError) {
        Logger.log("admob failed $unitId")
        callback?.onAdFailed(unitId)
    }

    override fun onAdLoaded() {
        Logger.log("admob loaded $unitId")
        callback?.onAdLoaded(unitId)
    }

    override fun onAdClicked() {
        super<AdListener>.onAdClicked()
        onClicked(unitId)
        Logger.log("admob clicked $unitId")
        callback?.onAdClicked(unitId)
    }

    override fun onAdClosed() {
        super<AdListener>.onAdClosed()
        onClosed(unitId)
        Logger.log("admob closed $unitId")
        callback?.onAdClosed(unitId)
    }

    override fun onAdOpened() {
        // Opening an ad is neither logged nor forwarded.
        super.onAdOpened()
    }

    override fun onAdImpression() {
        super.onAdImpression()
        onImpression(unitId)
        Logger.log("admob shown $unitId")
        callback?.onAdShown(unitId)
    }

    /**
     * The sink hooks do nothing, and their unitId parameter shadows the field and is ignored.
     */
    override fun onLoaded(unitId: String) {}
    override fun onFailed(unitId: String) {}
    override fun onClicked(unitId: String) {}
    override fun onClosed(unitId: String) {}
    override fun onImpression(unitId: String) {}
}

/*
 * Wraps a RewardedAdListener so that each ad callback is logged, reported to the optional tracker
 * as a named event, and then passed on to the optional listener. The constructor itself reports a
 * "request" event. The loaded, shown and reward events also carry a Bundle holding the
 * milliseconds elapsed since construction.
 */
package adloader

import adevents.AdEventListener
import android.os.Bundle
import app.log.Logger

class AdEventReporter(
    slotUnitId: String,
    var listener: RewardedAdListener?,
    private val tracker: AdEventListener?
) :
    RewardedAdListener() {
    /**
     * Set once at construction and never reset, so each elapsed time counts from the request
     * rather than from the previous event; loaded at 1200 ms and then shown at 5000 ms reports
     * toLoadTime 1200 and toImpressionTime 5000.
     */
    private var startTime = System.currentTimeMillis()

    init {
        Logger.log("adm request $slotUnitId")
        tracker?.onAdEvent(slotUnitId, "request", null)
    }

    override fun onAdClicked(ad: String) {
        Logger.log("adm click $ad")
        tracker?.onAdEvent(ad, "clicked", null)
        listener?.onAdClicked(ad)
    }

    override fun onAdClosed(ad: String) {
        Logger.log("adm closed ")
        tracker?.onAdEvent(ad, "closed", null)
        listener?.onAdClosed(ad)
    }

    override fun onAdFailed(ad: String) {
        Logger.log("adm load failed $ad")
        tracker?.onAdEvent(ad, "failed", null)
        listener?.onAdFailed(ad)
    }

    override fun onAdLoaded(ad: String) {
        Logger.log("adm loaded $ad")
        val bundle = Bundle()
        bundle.putLong("toLoadTime", System.currentTimeMillis() - startTime)
        tracker?.onAdEvent(ad, "loaded", bundle)
        listener?.onAdLoaded(ad)
    }

    override fun onAdShown(ad: String) {
        Logger.log("adm shown $ad")
        val bundle = Bundle()
        bundle.putLong("toImpressionTime", System.currentTimeMillis() - startTime)
        tracker?.onAdEvent(ad, "shown", bundle)
        listener?.onAdShown(ad)
    }

    override fun onAdReward(ad: String) {
        Logger.log("adm reward $ad")
        val bundle = Bundle()
        bundle.putLong("toImpressionTime", System.currentTimeMillis() - startTime)
        tracker?.onAdEvent(ad, "reward", bundle)
        listener?.onAdReward(ad)
    }
}

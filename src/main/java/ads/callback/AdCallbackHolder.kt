package ads.callback

import adevents.AdEventListener
import android.os.Bundle
import app.log.Logger
import adlistener.AdListener2

/**
 * Sits between a network's callbacks for one unit and the caller's listener: tracks each event
 * with the sink, then forwards it. The listener can be swapped when a cached ad gets a new caller.
 */
open class AdCallbackHolder(
    slotUnitId: String,
    var listener: AdListener2?,
    private val tracker: AdEventListener?
) : AdListener2() {
    private val startTime = System.currentTimeMillis()

    init {
        Logger.log("adm request $slotUnitId")
        tracker?.onAdEvent(slotUnitId, "request", null)
    }

    override fun onAdLoading(unitId: String) {
        listener?.onAdLoading(unitId)
    }

    override fun onAdLoaded(unitId: String) {
        val bundle = Bundle()
        bundle.putLong("toLoadTime", System.currentTimeMillis() - startTime)
        tracker?.onAdEvent(unitId, "loaded", bundle)
        listener?.onAdLoaded(unitId)
    }

    override fun onAdFailed(unitId: String) {
        tracker?.onAdEvent(unitId, "failed", null)
        listener?.onAdFailed(unitId)
    }

    override fun onAdShown(unitId: String) {
        val bundle = Bundle()
        bundle.putLong("toImpressionTime", System.currentTimeMillis() - startTime)
        tracker?.onAdEvent(unitId, "shown", bundle)
        listener?.onAdShown(unitId)
    }

    override fun onAdClicked(unitId: String) {
        tracker?.onAdEvent(unitId, "clicked", null)
        listener?.onAdClicked(unitId)
    }

    override fun onAdClosed(unitId: String) {
        tracker?.onAdEvent(unitId, "closed", null)
        listener?.onAdClosed(unitId)
    }
}

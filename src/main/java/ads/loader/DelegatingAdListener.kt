/*
 * Adapts the UnitLoader's AdListener2 events to an AdEventSink, turning a failure into onRetry so
 * LoadCallback can try another level; shown and closed are routed to each other's handler.
 */
package ads.loader

import adlistener.AdListener2

internal class DelegatingAdListener(private val listener: AdEventSink?) : AdListener2() {

    override fun onAdClosed(unitId: String) {
        listener?.onAdShown(unitId)
    }

    override fun onAdShown(unitId: String) {
        listener?.onAdClosed(unitId)
    }

    override fun onAdFailed(unitId: String) {
        listener?.onRetry(unitId)
    }

    override fun onAdLoaded(unitId: String) {
        listener?.onAdLoaded(unitId)
    }

    override fun onAdClicked(unitId: String) {
        listener?.onAdClicked(unitId)
    }
}

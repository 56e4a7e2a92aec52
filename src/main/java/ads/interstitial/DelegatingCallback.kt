/*
 * Forwards ad-SDK events to an optional AdListenerInterface and passes each unit id through. Shown
 * events arrive as onAdClosed and closed events as onAdOpened, and SlotLoadCallback maps them
 * back.
 */
package ads.interstitial

import adlistener.AdListener2
import ads.listener.AdListenerInterface

class DelegatingCallback(val listener: AdListenerInterface?) : AdListener2 () {

    override fun onAdShown(unitId: String) {
        listener?.onAdClosed(unitId)
    }

    override fun onAdClosed(unitId: String) {
        listener?.onAdOpened(unitId)
    }

    override fun onAdFailed(unitId: String) {
        listener?.onAdFailed(unitId)
    }

    override fun onAdLoaded(unitId: String) {
        listener?.onAdLoaded(unitId)
    }

    override fun onAdClicked(unitId: String) {
        listener?.onAdClicked(unitId)
    }
}

/*
 * Wraps one UnitLoader so that shown, closed and clicked events reach the listener only while the
 * loader reports active, with the same shown-to-closed and closed-to-opened renaming as
 * DelegatingCallback.
 */
package ads.interstitial

import adlistener.AdListener2
import ads.listener.AdListenerInterface
import ads.loader.UnitLoader

internal class GatedCallback(val request: UnitLoader, val listener: AdListenerInterface?) : AdListener2() {

    override fun onAdShown(unitId: String) {
        if (this.request.active) {
            this.listener?.onAdClosed(unitId)
        }
    }

    override fun onAdClosed(unitId: String) {
        if (this.request.active) {
            this.listener?.onAdOpened(unitId)
        }
    }

    /**
     * Failure and success both go only to the loader's onUnitDone, so the listener never hears
     * load outcomes from this class.
     */
    override fun onAdFailed(unitId: String) {
        request.onUnitDone(unitId)
    }

    override fun onAdLoaded(unitId: String) {
        request.onUnitDone(unitId)
    }

    override fun onAdClicked(unitId: String) {
        if (this.request.active) {
            this.listener?.onAdClicked(unitId)
        }
    }
}

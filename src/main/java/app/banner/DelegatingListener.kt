/*
 * Turns AdListener2 calls from the UnitLoader into AdEventListener calls on LoadCallback; clicked
 * maps to onExposure and shown to onClick, which LoadCallback swaps back.
 */
package app.banner

import adlistener.AdListener2

class DelegatingListener(
    private val callback: AdEventListener?
) : AdListener2() {

    override fun onAdClicked(unitId: String) {
        callback?.onExposure(unitId)
    }

    override fun onAdShown(unitId: String) {
        callback?.onClick(unitId)
    }

    override fun onAdFailed(unitId: String) {
        callback?.onFailed(unitId)
    }

    override fun onAdLoaded(unitId: String) {
        callback?.onLoaded(unitId)
    }

    override fun onAdClosed(unitId: String) {
        callback?.onClose(unitId)
    }

}

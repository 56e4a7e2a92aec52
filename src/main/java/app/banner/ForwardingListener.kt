/*
 * Sits between an SDK adapter and a UnitLoader: loaded and failed results always go to the
 * loader's onUnitDone, while shown, clicked and closed events reach the callback only while the
 * loader is active.
 */
package app.banner

import adlistener.AdListener2
import ads.loader.UnitLoader

class ForwardingListener(
    private val unitLoader: UnitLoader,
    private val callback: AdEventListener?
) : AdListener2() {

    override fun onAdShown(unitId: String) {
        if (unitLoader.active) {
            callback?.onClick(unitId)
        }
    }

    override fun onAdClicked(unitId: String) {
        if (unitLoader.active) {
            callback?.onExposure(unitId)
        }
    }

    override fun onAdFailed(unitId: String) {
        unitLoader.onUnitDone(unitId)
    }

    override fun onAdLoaded(unitId: String) {
        unitLoader.onUnitDone(unitId)
    }

    override fun onAdClosed(unitId: String) {
        if (unitLoader.active) {
            callback?.onClose(unitId)
        }
    }

}

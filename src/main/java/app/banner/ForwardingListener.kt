package app.banner

import adlistener.AdListener2
import loader.UnitLoader

/**
 * This is the per-unit listener. Load results always go to the UnitLoader, and display events
 * reach callback only once the loader has completed.
 */
class ForwardingListener(
    private val unitLoader: UnitLoader,
    private val callback: AdEventListener?
) : AdListener2() {

    override fun onAdShown(unitId: String) {
        if (unitLoader.completed) {
            callback?.onClick(unitId)
        }
    }

    override fun onAdClicked(unitId: String) {
        if (unitLoader.completed) {
            callback?.onExposure(unitId)
        }
    }

    /**
     * Failure and success both mark the unit finished. The loader works out the level's overall
     * outcome.
     */
    override fun onAdFailed(unitId: String) {
        unitLoader.onUnitFinished(unitId)
    }

    override fun onAdLoaded(unitId: String) {
        unitLoader.onUnitFinished(unitId)
    }

    override fun onAdClosed(unitId: String) {
        if (unitLoader.completed) {
            callback?.onClose(unitId)
        }
    }

}

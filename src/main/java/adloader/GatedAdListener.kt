package adloader

import adrequest.UnitLoader

class GatedAdListener(private val loader: UnitLoader, private val listener: RewardedAdListener?) :
    RewardedAdListener() {
    /**
     * Other events are forwarded only while the loader is active.
     */
    override fun onAdClicked(unitId: String) {
        if (loader.isActive) {
            listener?.onAdClicked(unitId)
        }
    }

    override fun onAdClosed(unitId: String) {
        if (loader.isActive) {
            listener?.onAdClosed(unitId)
        }
    }

    /**
     * Load results always go to the loader, never straight to the listener.
     */
    override fun onAdFailed(unitId: String) {
        loader.finishUnit(unitId)
    }

    override fun onAdLoaded(unitId: String) {
        loader.finishUnit(unitId)
    }

    override fun onAdShown(unitId: String) {
        if (loader.isActive) {
            listener?.onAdShown(unitId)
        }
    }

    override fun onAdReward(unitId: String) {
        if (loader.isActive) {
            listener?.onAdReward(unitId)
        }
    }
}

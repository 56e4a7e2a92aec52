/*
 * Per-unit listener that sits between an ad adapter and the shared slot callback. Load results
 * (failed or loaded) go straight to the UnitLoader's onUnitDone, while click, close, show and
 * reward reach the listener only while loader.active is true.
 */
package adloader

import ads.loader.UnitLoader

class GatedAdListener(private val loader: UnitLoader, private val listener: RewardedAdListener?) :
    RewardedAdListener() {
    override fun onAdClicked(unitId: String) {
        if (loader.active) {
            listener?.onAdClicked(unitId)
        }
    }

    override fun onAdClosed(unitId: String) {
        if (loader.active) {
            listener?.onAdClosed(unitId)
        }
    }

    override fun onAdFailed(unitId: String) {
        loader.onUnitDone(unitId)
    }

    override fun onAdLoaded(unitId: String) {
        loader.onUnitDone(unitId)
    }

    override fun onAdShown(unitId: String) {
        if (loader.active) {
            listener?.onAdShown(unitId)
        }
    }

    override fun onAdReward(unitId: String) {
        if (loader.active) {
            listener?.onAdReward(unitId)
        }
    }
}

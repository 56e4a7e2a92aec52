package app.banner

import listener.AdListener2

/**
 * This relays the UnitLoader's combined events to callback without any condition. A null callback
 * drops them all.
 */
class DelegatingListener(
    private val callback: AdEventListener?
) : AdListener2() {

    override fun onClick(unitId: String) {
        callback?.onExposure(unitId)
    }

    override fun onExposure(unitId: String) {
        callback?.onClick(unitId)
    }

    override fun onLoadFailed(unitId: String) {
        callback?.onFailed(unitId)
    }

    override fun onLoaded(unitId: String) {
        callback?.onLoaded(unitId)
    }

    override fun onClose(unitId: String) {
        callback?.onClose(unitId)
    }

}

package app.banner

/**
 * Per-unit event hooks of the banner path: the banner loader's level callback (loaded, failed,
 * click, exposure, close) and the networks' banner listeners' hooks. Each does nothing unless
 * overridden.
 */
interface AdEventListener {
    fun onLoaded(unitId: String) {}
    fun onFailed(unitId: String) {}
    fun onClick(unitId: String) {}
    fun onExposure(unitId: String) {}
    fun onClose(unitId: String) {}
    fun onShown(unitId: String) {}
    fun onClicked(unitId: String) {}
    fun onClosed(unitId: String) {}
    fun notifyRequested(unitId: String) {}
    fun notifyLoaded(unitId: String) {}
    fun notifyFailed(unitId: String) {}
    fun notifyShown(unitId: String) {}
    fun notifyClicked(unitId: String) {}
}

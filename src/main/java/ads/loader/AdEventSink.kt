package ads.loader

/**
 * Per-unit event hooks of the native path: the slot loader's level callback (loaded, clicked,
 * closed, shown, retry = the level found nothing) and the networks' own listeners' hooks. Each
 * hook does nothing unless overridden.
 */
interface AdEventSink {
    fun onAdLoaded(unitId: String) {}
    fun onAdClicked(unitId: String) {}
    fun onAdClosed(unitId: String) {}
    fun onAdShown(unitId: String) {}
    fun onRetry(unitId: String) {}
    fun onLoaded(unitId: String) {}
    fun onFailed(unitId: String) {}
    fun onClicked(unitId: String) {}
    fun onClosed(unitId: String) {}
    fun onImpression(unitId: String) {}
    fun markLoaded(unitId: String) {}
    fun markLoadFailed(unitId: String) {}
    fun markDisplayed(unitId: String) {}
    fun markClicked(unitId: String) {}
    fun markHidden(unitId: String) {}
}

package ads.listener

/**
 * Events of one ad slot or unit, by id (a slot id from the loaders, a unit id from the adapters).
 * Every event is a no-op unless overridden.
 */
open class AdListener2 {
    open fun onAdLoading(unitId: String) {}
    open fun onAdLoaded(unitId: String) {}
    open fun onAdFailed(unitId: String) {}
    open fun onAdShown(unitId: String) {}
    open fun onAdOpened(unitId: String) {}
    open fun onAdClicked(unitId: String) {}
    open fun onAdClosed(unitId: String) {}
}

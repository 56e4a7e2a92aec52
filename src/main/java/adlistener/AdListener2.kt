package adlistener

/**
 * Events of one ad request, each reported with the unit or slot id. Every event is a no-op here,
 * so a listener overrides only those it needs.
 */
abstract class AdListener2 {
    /** A request for the unit has started. */
    open fun onAdLoading(unitId: String) {}

    open fun onAdLoaded(unitId: String) {}

    open fun onAdFailed(unitId: String) {}

    /** The ad is on screen (displayed, opened or counted as an impression). */
    open fun onAdShown(unitId: String) {}

    open fun onAdClicked(unitId: String) {}

    /** The ad was closed or dismissed. */
    open fun onAdClosed(unitId: String) {}
}

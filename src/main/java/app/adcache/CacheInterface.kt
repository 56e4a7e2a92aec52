package app.adcache

/** A network's interstitial cache: whether a unit has a loaded ad. */
interface CacheInterface {
    fun isLoaded(slotUnitId: String): Boolean
}

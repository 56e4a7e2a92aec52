package ads.interstitial

/** Hooks a MAX interstitial listener runs for the cache that holds its ad. */
interface AdListenerInterface {
    fun markDisplayed(unitId: String)
    fun markClicked(unitId: String)
    fun evictFromCache(unitId: String)
    fun markLoaded(unitId: String)
    fun destroyAd(unitId: String)
}

package ads.listener

/** Level-result sink of the interstitial loader: what its per-unit callbacks report. */
interface AdListenerInterface {
    fun onAdOpened(unitId: String)
    fun onAdClosed(unitId: String)
    fun onAdFailed(unitId: String)
    fun onAdLoaded(unitId: String)
    fun onAdClicked(unitId: String)
}

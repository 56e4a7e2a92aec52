package adloader

/** Events of a rewarded slot or unit, by id; each is a no-op unless overridden. */
open class RewardedAdListener {
    open fun onAdLoaded(ad: String) {}
    open fun onAdFailed(ad: String) {}
    open fun onAdShown(ad: String) {}
    open fun onAdClicked(ad: String) {}
    open fun onAdClosed(ad: String) {}
    open fun onAdReward(ad: String) {}
}

package app.ads.rewarded

import app.log.Logger
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxError
import com.applovin.mediation.MaxReward
import com.applovin.mediation.MaxRewardedAdListener

/**
 * Adapts AppLovin MAX rewarded callbacks to RewardedAdCallback. Each MAX event goes to delegate
 * first, then to this object's own hook (a load goes to the hook first), always with adUnitId
 * rather than the unit id passed by MAX.
 */
open class RewardedAdListener(
    val adUnitId: String,
    private val delegate: adloader.RewardedAdListener?
) : adloader.RewardedAdListener(), MaxRewardedAdListener {

    /**
     * onLoaded is the only open hook, for subclasses that must act on a finished load; the other
     * hooks are final.
     */
    override fun onAdLoaded(unitId: String) {}
    final override fun onAdFailed(unitId: String) {}
    final override fun onAdShown(unitId: String) {}
    final override fun onAdClosed(unitId: String) {}
    /**
     * The reward reaches delegate only through this hook, since onUserRewarded calls it rather
     * than delegate.
     */
    final override fun onAdReward(unitId: String) {
        delegate?.onAdReward(adUnitId)
    }
    final override fun onAdClicked(unitId: String) {}

    final override fun onAdLoaded(ad: MaxAd?) {
        onAdLoaded(adUnitId)
        delegate?.onAdLoaded(adUnitId)
        Logger.log("applovin loaded $adUnitId")
    }

    final override fun onAdLoadFailed(unitId: String?, e: MaxError?) {
        delegate?.onAdFailed(adUnitId)
        onAdFailed(adUnitId)
        Logger.log("applovin failed $adUnitId")
    }

    final override fun onAdDisplayed(ad: MaxAd?) {
        delegate?.onAdShown(adUnitId)
        onAdShown(adUnitId)
        Logger.log("applovin shown $adUnitId")
    }

    final override fun onAdHidden(ad: MaxAd?) {
        delegate?.onAdClosed(adUnitId)
        onAdClosed(adUnitId)
        Logger.log("applovin closed $adUnitId")
    }

    final override fun onAdClicked(ad: MaxAd?) {
        delegate?.onAdClicked(adUnitId)
        onAdClosed(adUnitId)  // 点击时同样回调关闭
        Logger.log("applovin clicked $adUnitId")
    }

    /**
     * A display failure is passed to delegate and hook as a close: once loaded, only shown,
     * clicked, closed and reward reach the caller.
     */
    final override fun onAdDisplayFailed(ad: MaxAd?, e: MaxError?) {
        delegate?.onAdClosed(adUnitId)
        onAdClosed(adUnitId)
        Logger.log("applovin display failed $adUnitId")
    }

    final override fun onUserRewarded(ad: MaxAd?, reward: MaxReward) {
        onAdReward(adUnitId)
    }

    final override fun onRewardedVideoStarted(ad: MaxAd?) {}
    final override fun onRewardedVideoCompleted(ad: MaxAd?) {}
}

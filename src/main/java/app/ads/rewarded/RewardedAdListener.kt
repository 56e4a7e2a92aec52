package app.ads.rewarded

import adloader.RewardedAdCallback
import app.log.Logger
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxError
import com.applovin.mediation.MaxReward
import com.applovin.mediation.MaxRewardedAdListener

/**
 * Adapts AppLovin MAX rewarded callbacks to RewardedAdCallback. Each MAX event goes to delegate
 * first, then to this object's own hook, always with adUnitId rather than the unit id passed by
 * MAX.
 */
open class RewardedAdListener(
    val adUnitId: String,
    private val delegate: RewardedAdCallback?
) : RewardedAdCallback(), MaxRewardedAdListener {

    /**
     * onLoaded is the only open hook, for subclasses that must act on a finished load; the other
     * hooks are final.
     */
    override fun onLoaded(unitId: String) {}
    final override fun onFailed(unitId: String) {}
    final override fun onShown(unitId: String) {}
    final override fun onClosed(unitId: String) {}
    /**
     * The reward reaches delegate only through this hook, since onUserRewarded calls it rather
     * than delegate.
     */
    final override fun onRewarded(unitId: String) {
        delegate?.onRewarded(adUnitId)
    }
    final override fun onClicked(unitId: String) {}

    final override fun onAdLoaded(ad: MaxAd?) {
        delegate?.onLoaded(adUnitId)
        onLoaded(adUnitId)
        Logger.log("applovin loaded $adUnitId")
    }

    final override fun onAdLoadFailed(unitId: String?, e: MaxError?) {
        delegate?.onFailed(adUnitId)
        onFailed(adUnitId)
        Logger.log("applovin failed $adUnitId")
    }

    final override fun onAdDisplayed(ad: MaxAd?) {
        delegate?.onShown(adUnitId)
        onShown(adUnitId)
        Logger.log("applovin shown $adUnitId")
    }

    final override fun onAdHidden(ad: MaxAd?) {
        delegate?.onClosed(adUnitId)
        onClosed(adUnitId)
        Logger.log("applovin closed $adUnitId")
    }

    final override fun onAdClicked(ad: MaxAd?) {
        delegate?.onClicked(adUnitId)
        onClosed(adUnitId)  // 点击时同样回调关闭
        Logger.log("applovin clicked $adUnitId")
    }

    /**
     * A display failure is passed to neither delegate nor any hook.
     */
    final override fun onAdDisplayFailed(ad: MaxAd?, e: MaxError?) {
    }

    final override fun onUserRewarded(ad: MaxAd?, reward: MaxReward) {
        onRewarded(adUnitId)
    }

    final override fun onRewardedVideoStarted(ad: MaxAd?) {}
    final override fun onRewardedVideoCompleted(ad: MaxAd?) {}
}

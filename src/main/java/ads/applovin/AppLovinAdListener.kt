/*
 * Relays MAX ad view callbacks for one fixed unit id to three places in order: an overridable
 * notify hook, the log, then the optional AdListener2. Only the loaded, load-failed, displayed and
 * clicked callbacks are forwarded; hidden, display-failed, expanded and collapsed do nothing.
 * Subclasses change behaviour by overriding the notify hooks, as AppLovinBannerPool does for
 * notifyLoaded to cache the loaded view.
 */
package ads.applovin

import app.banner.AdEventListener
import app.log.Logger
import adlistener.AdListener2
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdViewAdListener
import com.applovin.mediation.MaxError

/**
 * mUnitId is the id reported to every hook and to the listener, whatever the MAX callback itself
 * carries.
 */
internal open class AppLovinAdListener(val mUnitId: String, val listener: AdListener2?) :
    AdEventListener, MaxAdViewAdListener {

    override fun notifyRequested(unitId: String) {
    }

    override fun notifyLoaded(unitId: String) {
        throw NullPointerException()
    }

    override fun notifyFailed(unitId: String) {
    }

    override fun notifyShown(unitId: String) {
    }

    override fun notifyClicked(unitId: String) {
    }


    /**
     * The hook runs before the listener is told. So a subclass that caches the view in
     * notifyLoaded has already done so when onAdLoaded reaches the listener.
     */
    override fun onAdLoaded(maxAd: MaxAd) {
        notifyLoaded(mUnitId)
        Logger.log("applovin loaded $mUnitId")
        listener?.onAdLoaded(mUnitId)
    }

    /**
     * The string argument and the MaxError are not used; failure is reported only by unit id.
     */
    override fun onAdLoadFailed(s: String, maxError: MaxError) {
        notifyFailed(mUnitId)
        Logger.log("applovin failed $mUnitId")
        listener?.onAdFailed(mUnitId)
    }

    override fun onAdDisplayed(maxAd: MaxAd) {
        notifyShown(mUnitId)
        Logger.log("applovin shown $mUnitId")
        listener?.onAdShown(mUnitId)
    }

    override fun onAdHidden(maxAd: MaxAd) {

    }

    override fun onAdClicked(maxAd: MaxAd) {
        notifyClicked(mUnitId)
        Logger.log("applovin clicked $mUnitId")
        listener?.onAdClicked(mUnitId)
    }

    override fun onAdDisplayFailed(maxAd: MaxAd, maxError: MaxError) {
    }

    override fun onAdExpanded(maxAd: MaxAd) {
    }

    override fun onAdCollapsed(maxAd: MaxAd) {
    }


}

/*
 * Adapts the SDK banner AdListener for two audiences: the AdEventListener hooks on this class,
 * which subclasses override, and an optional AdListener2. For each forwarded event the hook runs
 * first, then a log line, then the listener. That order lets a subclass update its state before
 * outside code hears about the event.
 */
package ads.banner

import app.banner.AdEventListener
import adlistener.AdListener2
import app.log.Logger
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.LoadAdError

internal open class BannerAdListener(
    val unitId: String,
    val listener: AdListener2?,
) : AdListener(), AdEventListener {
    override fun onAdLoaded() {
        onLoaded(unitId)
        Logger.log("admob loaded $unitId")
        listener?.onAdLoaded(unitId)
    }

    override fun onAdFailedToLoad(adError: LoadAdError) {
        onFailed(unitId)
        Logger.log("admob failed $unitId")
        listener?.onAdFailed(unitId)
    }

    /**
     * Opening the ad's overlay is what gets reported as a click, because onAdClicked below adds
     * nothing beyond the base class.
     */
    override fun onAdOpened() {
        super.onAdOpened()
        onClicked(unitId)
        Logger.log("admob clicked $unitId")
        listener?.onAdClicked(unitId)
    }

    /** Called when a click is recorded for an ad.  */
    override fun onAdClicked() {
        super.onAdClicked()
    }

    /**
     * Called when an impression is recorded for an ad.
     */
    override fun onAdImpression() {
        // The SDK's recorded impression, not the view becoming visible, is what gets reported as
        // shown.
        super.onAdImpression()
        onShown(unitId)
        Logger.log("admob shown $unitId")
        listener?.onAdShown(unitId)
    }

    /** Called when an ad removes an overlay that covers the screen.  */
    override fun onAdClosed() {
        super.onAdClosed()
        onClosed(unitId)
        Logger.log("admob closed $unitId")
        listener?.onAdClosed(unitId)
    }

    override fun onLoaded(unitId: String) {
        throw NullPointerException();
    }

    /**
     * Empty defaults let subclasses override only the hooks they need.
     */
    override fun onShown(unitId: String) {

    }

    override fun onClicked(unitId: String) {
    }

    override fun onFailed(unitId: String) {
    }

    override fun onClosed(unitId: String) {
    }
}

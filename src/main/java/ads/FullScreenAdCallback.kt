/*
 * Logs an interstitial's shown and dismissed events and passes them, with the unit id it was built
 * for, to the optional holder; impressions only reach the base class.
 */
package ads

import ads.callback.AdCallbackHolder
import app.log.Logger
import com.google.android.gms.ads.FullScreenContentCallback

class FullScreenAdCallback internal constructor(
    private val unitId: String,
    private val listener: AdCallbackHolder?
) : FullScreenContentCallback() {

    override fun onAdDismissedFullScreenContent() {
        Logger.log("admob closed $unitId")
        listener?.onAdClosed(unitId)
    }

    override fun onAdShowedFullScreenContent() {
        Logger.log("admob shown $unitId")
        listener?.onAdShown(unitId)
    }

    override fun onAdImpression() {
        super.onAdImpression()
    }
}

/*
 * Relays an app open ad's full-screen show and dismiss events to its AdCallbackHolder as onAdShow
 * and onAdClose, logging each. Impressions are left to the SDK base class.
 */
package ads.appopen

import app.log.Logger
import ads.common.AdCallbackHolder
import com.google.android.gms.ads.FullScreenContentCallback

internal class FullScreenAdCallback(
    val unitId: String,
    val listener: AdCallbackHolder?,
) : FullScreenContentCallback() {
    override fun onAdDismissedFullScreenContent() {
        Logger.log("admob closed $unitId")
        listener?.onAdClose(unitId)
    }

    override fun onAdShowedFullScreenContent() {
        Logger.log("admob shown $unitId")
        listener?.onAdShow(unitId)
    }

    override fun onAdImpression() {
        super.onAdImpression()
    }
}

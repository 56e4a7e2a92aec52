/*
 * Ad listener used by IconDetailActivity when leaving the screen. It shows the interstitial on the
 * host activity once the ad loads. When the ad closes, it requests another splash ad there and
 * finishes the detail screen unless that screen is already finishing.
 */
package com.talsano.shortcut.app.icons.activity

import android.app.Activity
import com.talsano.shortcut.common.ad.AdManager
import adlistener.AdListener2

class InterstitialListener(
    private val activity: Activity,
    private val iconDetail: IconDetailActivity,
) : AdListener2() {
    override fun onAdLoaded(slotId: String) {
        AdManager.showSplashAdForSlot(activity, slotId)
    }

    override fun onAdClosed(unitId: String) {
        AdManager.showSplashAd(activity)
        // Avoid finishing an activity that is already finishing.
        if (!iconDetail.isFinishing) {
            try {
                iconDetail.finish()
            } catch (_: Exception) {
            }
        }
    }
}

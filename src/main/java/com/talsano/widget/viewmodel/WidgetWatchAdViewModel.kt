/*
 * Runs a rewarded-ad unlock for widgets and reports the outcome through the unlock callback.
 * watchAd hands a listener to AdManager and the ad's lifecycle drives every result: loading
 * decides whether to show, rewarding logs one-time events, and closing or failing calls unlock.
 * The listener's rewarded flag carries the reward state from onAdReward into those closing calls.
 */
package com.talsano.widget.viewmodel

import adloader.RewardedAdListener
import analytics.EventTracker
import android.content.Context
import androidx.lifecycle.ViewModel
import com.talsano.shortcut.app.detail.ThemeDetailActivity
import com.talsano.shortcut.app.vip.VipDialogHelper
import com.talsano.shortcut.common.ad.AdManager
import com.talsano.shortcut.common.base.BaseActivity
import com.talsano.shortcut.common.utils.PrefsUtils
import com.talsano.widget.dialog.UnlockDialogFragment
import com.singular.sdk.internal.Utils
import analytics.FacebookLoggerHolder
import attribution.SingularTracker

class WidgetWatchAdViewModel : ViewModel() {

    /**
     * Nothing beyond the click event happens unless the context is a BaseActivity. unlock receives
     * whether a reward was earned, plus a second flag that is true on failure or when a
     * ThemeDetailActivity is not selecting widgets, and false after a normal close.
     */
    fun watchAd(context: android.content.Context, fragment: UnlockDialogFragment? = null, unlock: (Boolean, Boolean) -> Unit) {
        EventTracker.logEvent("unlock_ad", "click")
        if (context is BaseActivity<*>) {
            AdManager.showRewardAdWithListener(context, object : RewardedAdListener() {
                // Stays false until onAdReward runs, so closing the ad early reports unlock(false,
                // false).
                private var rewarded = false
                override fun onAdLoaded(unitId: String) {
                    if (context.isFinishing) return
                    if (context is ThemeDetailActivity) {
                        // On a ThemeDetailActivity the ad is shown only while widgets are being
                        // selected; otherwise it is skipped and unlock is called at once.
                        if (context.isSelectWidgets) {
                            VipDialogHelper.incrementCount(VipDialogHelper.sourceWidget)
                            AdManager.showRewardAdWithLogging(context, unitId)
                        } else {
                            unlock(false, true)
                        }
                    } else {
                        // Elsewhere the ad is shown only while the unlock dialog is still visible;
                        // if it is not, unlock is never called from here.
                        if (fragment?.dialog?.isShowing == true) {
                            VipDialogHelper.incrementCount(VipDialogHelper.sourceWidget)
                            AdManager.showRewardAdWithLogging(context, unitId)
                        }
                    }
                }

                override fun onAdReward(unitId: String) {
                    rewarded = true
                    // The flag is stored even when the tracker is not initialized, so this event
                    // is attempted at most once per install.
                    if (!PrefsUtils.getBoolean("sng_rwd_rewarded", false)) {
                        try {
                            if (SingularTracker.isInitialized()) {
                                if (Utils.isEmptyOrNull("sng_rwd_rewarded")) {
                                    SingularTracker.logger.error("Event name can not be null or empty")
                                } else {
                                    SingularTracker.instance.logEvent("sng_rwd_rewarded", null)
                                }
                            }
                        } catch (e: RuntimeException) {
                            SingularTracker.reportException(e)
                            SingularTracker.logger.error("Exception", e)
                        }
                        PrefsUtils.putBoolean("sng_rwd_rewarded", true)
                    }
                    // The flag is set only after a successful log, so the event is retried on
                    // later rewards until the logger is ready.
                    if (FacebookLoggerHolder.isLoggerInitialized() && !PrefsUtils.getBoolean("fb_rwd_rewarded", false)) {
                        FacebookLoggerHolder.logger.logEvent("fb_rwd_rewarded")
                        PrefsUtils.putBoolean("fb_rwd_rewarded", true)
                    }
                }

                override fun onAdClosed(unitId: String) {
                    if (context.isFinishing) return
                    AdManager.showRewardAd(context)
                    unlock(rewarded, false)
                }

                override fun onAdFailed(unitId: String) {
                    if (context.isFinishing) return
                    AdManager.showRewardTimeoutToast(unitId)
                    // A failure after a reward still passes rewarded as true.
                    unlock(rewarded, true)
                }
            })
        }
    }
}

/*
 * Decides whether the rate-guide page should pop up. It combines a stored "already shown" flag, a
 * stored widget-save count and, on four specific Android versions, a remote config switch; nothing
 * here writes the stored flag.
 */
package app.shortcut

import android.os.Build
import com.talsano.shortcut.common.config.RemoteConfigRepository
import com.talsano.shortcut.common.utils.PrefsUtils

object RateGuideChecker {

    // 标记是否已经显示过好评引导页
    fun isRateGuideShown(): Boolean {
        // Defaults to false, so a fresh install counts as not yet shown.
        return PrefsUtils.getBoolean("show_rate_guide",false)
    }

    /**
     * When setting is false, widget_save_success must be at least 1; on API 27 with a count of 0
     * the answer is false before the remote value is read. An unset grade_popup_show defaults to
     * "1", so only an explicit other value blocks the popup.
     */
    fun shouldShowRateGuide(setting: Boolean): Boolean {
        // 在 Android 6.0、7.0、7.1、8.1 上还需要远程配置 grade_popup_show 为 "1" 才弹出好评引导页
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.N_MR1 || Build.VERSION.SDK_INT == Build.VERSION_CODES.M || Build.VERSION.SDK_INT == Build.VERSION_CODES.N || Build.VERSION.SDK_INT == Build.VERSION_CODES.O_MR1) {
            if (setting) {
                if (isRateGuideShown()) {
                    return false
                } else {
                    val gradePopupShow= RemoteConfigRepository.getString("grade_popup_show", "1")
                    return gradePopupShow == "1"
                }
            } else {
                if (PrefsUtils.getInt("widget_save_success",0) < 1) {
                    return false
                } else {
                    if (isRateGuideShown()) {
                        return false
                    } else {
                        val gradePopupShow= RemoteConfigRepository.getString("grade_popup_show", "1")
                        return gradePopupShow == "1"
                    }
                }
            }

        } else {
            return if (setting) {
                !isRateGuideShown()
            } else {
                PrefsUtils.getInt("widget_save_success",0) >= 1 && !isRateGuideShown()
            }
        }
    }
}

/*
 * Decides whether the privacy-policy dialog should appear and shows it. The dialog is due while
 * the "privacy_has_show" preference is false. When needCheckRegion is set, it is also due only if
 * the device's region matches a code in euCountryCodes. showPrivacyDialog attaches the listener,
 * shows the fragment under tag "privacy_policy" and logs a show event.
 */
package app.privacy

import analytics.EventTracker
import android.content.Context
import android.telephony.TelephonyManager
import androidx.fragment.app.FragmentManager
import com.talsano.shortcut.app.privacy.PrivacyDialogFragment
import com.talsano.shortcut.common.utils.PrefsUtils
import java.util.Locale

// 隐私政策弹框
object PrivacyHelper {

    /**
     * 是否应该弹出隐私policy
     */
    fun shouldShowPrivacy(context: Context, needCheckRegion: Boolean): Boolean {
        // For example, with needCheckRegion true, a SIM country "fr" matches "FR" ignoring case
        // and returns true while the preference is unset; "us" returns false whatever the
        // preference holds.
        if (needCheckRegion) {
            val country = getRegion(context)
            // 检查国家是否在列表中
            if (euCountryCodes.any { it.equals(country, ignoreCase = true) }) {
                if (!PrefsUtils.getBoolean("privacy_has_show", false)) {
                    return true
                }
            }
        } else {
            if (!PrefsUtils.getBoolean("privacy_has_show", false)) {
                return true
            }
        }
        return false
    }

    /**
     * 展示隐私政策弹框
     */
    fun showPrivacyDialog(
        fragmentManager: FragmentManager,
        privacyListener: PrivacyDialogFragment.PrivacyListener?
    ): PrivacyDialogFragment {
        val dialogFragment = PrivacyDialogFragment()
        dialogFragment.privacyListener = privacyListener
        dialogFragment.showAllowingStateLoss(fragmentManager, "privacy_policy")
        EventTracker.logEvent("privacy_policy", "show")
        return dialogFragment
    }

    /**
     * Uses the SIM country in lower case, or "" when it is null, which matches no code; if the
     * lookup throws, it falls back to the default locale's country.
     */
    private fun getRegion(context: Context): String {
        return try {
            val telephonyManager = context.applicationContext.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            if (telephonyManager.simCountryIso == null) "" else telephonyManager.simCountryIso.lowercase(Locale.getDefault())
        } catch (e: Exception) {
            Locale.getDefault().country  // 获取国家或地区的 ISO 3166-1 alpha-2 代码。
        }
    }

    /**
     * Compared case-insensitively, so the lower-case SIM codes still match.
     */
    private val euCountryCodes = listOf(
        "AT", "BE", "BG", "HR", "CY","CZ", "DK", "EE", "FI", "FR",
        "DE", "GR", "HU", "IE", "IT","LV", "LT", "LU", "MT", "NL",
        "PL", "PT", "RO", "SK", "SI","ES", "SE", "GB"
    )
}

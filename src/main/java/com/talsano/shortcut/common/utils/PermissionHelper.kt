package com.talsano.shortcut.common.utils

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.widget.Toast
import androidx.fragment.app.Fragment

/**
 * Runtime permission requests, and the settings page where the user grants what the app cannot
 * request itself (such as adding home-screen shortcuts on some launchers).
 */
object PermissionHelper {
    /** The request code of requestPermissions; the fragment's onRequestPermissionsResult gets it. */
    const val REQUEST_CODE = 1111

    /**
     * Asks for permissions from a fragment. When the system would show its dialog after an earlier
     * refusal, tip is shown first, so the user knows why the app asks.
     */
    fun requestPermissions(fragment: Fragment, tip: String?, vararg permissions: String) {
        val activity = fragment.activity ?: return
        if (!tip.isNullOrEmpty() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
            permissions.any { activity.shouldShowRequestPermissionRationale(it) }
        ) {
            Toast.makeText(activity, tip, Toast.LENGTH_LONG).show()
        }
        fragment.requestPermissions(arrayOf(*permissions), REQUEST_CODE)
    }

    /**
     * Opens the launcher vendor's permission editor for this app where there is one, else the
     * system's app details page.
     */
    fun openPermissionSettings(activity: Activity) {
        if ("xiaomi".equals(Build.MANUFACTURER, ignoreCase = true)) {
            try {
                val intent = Intent("miui.intent.action.APP_PERM_EDITOR")
                intent.putExtra("extra_pkgname", activity.packageName)
                activity.startActivity(intent)
                return
            } catch (e: Exception) {
            }
        }
        SystemUtils.openAppSettings(activity)
    }
}

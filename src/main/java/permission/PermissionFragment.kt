package permission

import android.app.Fragment
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import floatwindow.PermissionListener

/**
 * Headless fragment that opens the system's overlay-permission screen and, on return, tells
 * [pendingLauncher] whether the permission is now granted.
 */
@Suppress("DEPRECATION")
class PermissionFragment : Fragment() {

    companion object {
        private const val REQUEST_OVERLAY = 199

        /** Told the result once, then cleared. */
        var pendingLauncher: PermissionListener? = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val intent = Intent(
            Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
            Uri.parse("package:" + activity.packageName)
        )
        try {
            startActivityForResult(intent, REQUEST_OVERLAY)
        } catch (e: Exception) {
            finish(false)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode != REQUEST_OVERLAY) return
        // The system applies the grant shortly after returning, so the check waits a moment.
        Handler(Looper.getMainLooper()).postDelayed({
            val host = activity
            finish(host != null && PermissionChecker.hasPermission(host))
        }, 500)
    }

    private fun finish(granted: Boolean) {
        val listener = pendingLauncher
        pendingLauncher = null
        listener?.onPermissionResult(granted)
        fragmentManager?.beginTransaction()?.remove(this)?.commitAllowingStateLoss()
    }
}

package permission

import android.content.Context
import android.os.Build
import android.provider.Settings

/** Whether the app may draw float windows over other apps. */
object PermissionChecker {

    fun hasPermission(context: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(context)
}

package dialogs

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import com.magicwidget.themepack.iconchanger.allfree.R
import com.talsano.shortcut.common.dialog.AlertDialogFragment
import com.talsano.shortcut.common.utils.SystemUtils

/** The app's small dialogs: a message with an OK button, and the widget category and location checks. */
object DialogHelper {
    /** The widget categories this version can draw (see WidgetInfo.getViewType). */
    private val knownCategories = setOf(
        "clock", "digital_clock", "daily_quote", "calendar", "photo", "weather", "equipment_panel"
    )

    /** Shows [message] with an OK button; [onConfirm] runs when OK is tapped. */
    fun showPermissionDialog(
        activity: FragmentActivity,
        message: String,
        onConfirm: (() -> Unit)? = null
    ): AlertDialogFragment {
        val listener = object : AlertDialogFragment.ButtonClickListener() {
            override fun onClick() {
                onConfirm?.invoke()
            }
        }
        return AlertDialogFragment.show(
            message, activity.getString(android.R.string.ok), listener,
            activity.supportFragmentManager, "DialogHelper"
        )
    }

    /** True when this version of the app can show widgets of [category]. */
    fun checkCategory(context: Context, category: String?): Boolean = category in knownCategories

    /** A widget of a category this version cannot draw: offers the store page to update the app. */
    fun onCategoryDenied(activity: FragmentActivity) {
        showPermissionDialog(activity, activity.getString(R.string.update_vertion)) {
            SystemUtils.openPlayStore(
                activity, "https://play.google.com/store/apps/details?id=" + activity.packageName
            )
        }
    }

    fun hasLocationPermission(context: Context): Boolean =
        ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED
}

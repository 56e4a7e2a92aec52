package app.shortcut

import android.content.Context
import android.graphics.Bitmap

/**
 * Pins home-screen shortcuts for the icon packs and DIY icons. ShortcutCreator implements it;
 * the AppComponent provides it to ChangeIconViewModel.
 */
interface ShortCutManager {
    /** Asks the launcher to pin a shortcut that opens [mainActivity] of [packageName]. */
    fun createShortcut(
        context: Context,
        packageName: String?,
        appName: String,
        mainActivity: String?,
        bitmap: Bitmap?,
        shortcutKey: String?
    )

    /** The shortcut's ID, the same for the same package, name and key. */
    fun buildShortcutId(packageName: String?, appName: String, shortcutKey: String?): String

    /** Whether a pinned shortcut of this app has [id]. */
    fun hasPinnedShortcut(context: Context, id: String): Boolean
}

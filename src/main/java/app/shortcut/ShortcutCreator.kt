/*
 * Adds a home-screen shortcut whose intent opens this app with a view URI built from the app's
 * process name, carrying the target package and activity as extras. The API level picks the
 * method: an install broadcast to launchers on 7.0 and 7.1, a pin request through ShortcutManager
 * on 8.0 and later, and one through ShortcutManagerCompat below 7.0. Pin requests use
 * ShortcutReceiver as their callback, IDs come from buildShortcutId, and hasPinnedShortcut checks
 * a given ID against the pinned ones.
 */
package app.shortcut

import android.app.Activity
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.ShortcutInfo
import android.content.pm.ShortcutManager
import android.graphics.Bitmap
import android.graphics.drawable.Icon
import android.net.Uri
import android.os.Build
import android.util.Log
import androidx.core.content.pm.ShortcutInfoCompat
import androidx.core.content.pm.ShortcutManagerCompat
import androidx.core.graphics.drawable.IconCompat
import com.talsano.shortcut.app.icons.activity.ChangeIconProxyActivity
import java.net.URLEncoder

class ShortcutCreator : ShortCutManager {
    override fun createShortcut(
        context: Context,
        packageName: String?,
        appName: String,
        mainActivity: String?,
        bitmap: Bitmap?,
        shortcutKey: String?
    ) {
        // Only the application info is read from context here. Its process name makes the view
        // URI, so every shortcut from this app shares one URI and differs only in its extras.
        val apkicon = context.applicationInfo
        // Android 7.0 / 7.1 通过 INSTALL_SHORTCUT 广播添加快捷方式
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.N_MR1 || Build.VERSION.SDK_INT == Build.VERSION_CODES.N) {
            // On 7.0 and 7.1 the shortcut goes out as a broadcast to any launcher listening for
            // the install action, and nothing reports back whether one accepted it.
            val shortCutIntent = buildLaunchIntent(apkicon)
            shortCutIntent.putExtra("packageName", packageName)
            shortCutIntent.putExtra("mainActivity", mainActivity)
            shortCutIntent.putExtra("duplicate", false)
            shortCutIntent.addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
            )

            val newIntent = Intent()
            newIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON, bitmap)
            newIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortCutIntent)
            newIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, appName)
            newIntent.putExtra("duplicate", false)
            newIntent.action = "com.android.launcher.action.INSTALL_SHORTCUT"
            context.sendBroadcast(newIntent)
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // An activity started by a launcher's create-shortcut request answers through its
            // result instead. The install intent is returned with RESULT_OK and the activity
            // finishes, so no pin request is made.
            if (context is Activity && "android.intent.action.CREATE_SHORTCUT" == context.intent?.action) {
                val shortCutIntent = buildLaunchIntent(apkicon)
                shortCutIntent.putExtra("packageName", packageName)
                shortCutIntent.putExtra("mainActivity", mainActivity)

                val newIntent = Intent("com.android.launcher.action.INSTALL_SHORTCUT")
                newIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, appName)
                newIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON, bitmap)
                newIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortCutIntent)
                shortCutIntent.putExtra("duplicate", false)
                context.setResult(Activity.RESULT_OK, newIntent)
                context.finish()
                return
            }
            try {
                val shortcutManager: ShortcutManager = context.getSystemService(ShortcutManager::class.java)
                // If the launcher cannot pin shortcuts, nothing happens; any exception from the
                // service is only printed.
                if (shortcutManager.isRequestPinShortcutSupported) {
                    // 创建打开应用的 Intent
                    // 创建打开应用的 Intent (支持自定义跳转和桌面显示)
                    val launchIntent = buildLaunchIntent(apkicon).apply {
                        putExtra("packageName", packageName)
                        putExtra("mainActivity", mainActivity)
                        putExtra("duplicate", false)
                    }

                    val builder = ShortcutInfo.Builder(context, buildShortcutId(packageName,appName,shortcutKey))
                        .setShortLabel(appName)
                        .setLongLabel(appName)
                        .setIcon(Icon.createWithBitmap(bitmap))
                        .setIntent(launchIntent)

                    try {
                        // Unless the manufacturer string contains either checked name (the second
                        // compared without case), the shortcut is tied to ChangeIconProxyActivity.
                        // If that throws, the method returns without requesting a pin.
                        if (!Build.MANUFACTURER.contains("Google") && !Build.MANUFACTURER.contains("Nokia", true))
                            builder.setActivity(ComponentName(context, ChangeIconProxyActivity::class.java))
                    } catch (e: Exception) {
                        e.printStackTrace()
                        return
                    }

                    // 创建回调接收器（PendingIntent）
                    val flag = PendingIntent.FLAG_UPDATE_CURRENT or if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        PendingIntent.FLAG_IMMUTABLE
                    } else {
                        0
                    }

                    // The callback is a broadcast to ShortcutReceiver with request code 0 and
                    // FLAG_UPDATE_CURRENT, so repeated calls reuse one PendingIntent.
                    // FLAG_IMMUTABLE is always added on this branch, since the API level is at
                    // least 8.0.
                    val receiverIntent = Intent(context, ShortcutReceiver::class.java)
                    val shortcutCallback = PendingIntent.getBroadcast(
                        context, 0, receiverIntent,
                        flag
                    )

                    // 请求固定快捷方式
                    shortcutManager.requestPinShortcut(
                        builder.build(),
                        shortcutCallback.intentSender
                    )
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        } else {
            // Below 7.0 the same pin flow runs through the compat library, and its support check
            // gates the whole block.
            try {
                if (ShortcutManagerCompat.isRequestPinShortcutSupported(context)) {
                    // 创建打开应用的 Intent
                    val launchIntent = buildLaunchIntent(apkicon)
                    launchIntent.putExtra("packageName", packageName)
                    launchIntent.putExtra("mainActivity", mainActivity)
                    launchIntent.putExtra("duplicate", false)

                    // bitmap!! throws on a null bitmap; the outer catch prints it, and no shortcut
                    // is requested.
                    val shortcut = ShortcutInfoCompat.Builder(context, buildShortcutId(packageName,appName,shortcutKey))
                        .setShortLabel(appName)
                        .setLongLabel(appName)
                        .setIcon(IconCompat.createWithBitmap(bitmap!!))
                        .setIntent(launchIntent) // 关键
                    try {
                        if (!Build.MANUFACTURER.contains("Google") && !Build.MANUFACTURER.contains("Nokia", true))
                            shortcut.setActivity(ComponentName(context, ChangeIconProxyActivity::class.java))
                    } catch (e: Exception) {
                        e.printStackTrace()
                        Log.e("ShortCutManager", "添加失败")
                        return
                    }

                    // API 23 on this branch still gets FLAG_IMMUTABLE, while lower levels use
                    // FLAG_UPDATE_CURRENT alone.
                    val flag = PendingIntent.FLAG_UPDATE_CURRENT or if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        PendingIntent.FLAG_IMMUTABLE
                    } else {
                        0
                    }
                    val pendingIntent = Intent(context, ShortcutReceiver::class.java)
                    val pending = PendingIntent.getBroadcast(context, 0, pendingIntent, flag)

                    ShortcutManagerCompat.requestPinShortcut(
                        context,
                        shortcut.build(),
                        pending.intentSender
                    )
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

    }

    /**
     * 由包名、应用名和 shortcutKey 的哈希值拼接成快捷方式 ID
     */
    override fun buildShortcutId(packageName: String?, appName: String, shortcutKey: String?): String {
        // Kotlin's hashCode on a null String returns 0, so a null package or key still yields an
        // ID. The three decimal hashes are joined with no separator: hashes -5, 42 and 0 give
        // "-5420".
        return packageName.hashCode().toString() + appName.hashCode().toString() + shortcutKey.hashCode().toString()
    }

    override fun hasPinnedShortcut(context: Context, id: String): Boolean {
        val pinnedShortcuts = ShortcutManagerCompat.getShortcuts(context,ShortcutManagerCompat.FLAG_MATCH_PINNED)

        // True only when one of this app's pinned shortcuts has exactly this ID; with no pinned
        // shortcuts the result is false.
        return !pinnedShortcuts.isEmpty() && pinnedShortcuts.any { it.id == id }
    }

    fun buildLaunchIntent(apkicon: ApplicationInfo): Intent {
        val intent = Intent(
            Intent.ACTION_VIEW, Uri.parse("app://theme.icon/${
                URLEncoder.encode(
                    apkicon.processName,
                    "utf-8"
                )
            }")
        )
        return intent
    }

    /**
     * Receives the callback the system sends once a requested shortcut is pinned, and only logs
     * it.
     */
    class ShortcutReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            Log.e("ShortCutManager", "添加成功")
        }

    }

}

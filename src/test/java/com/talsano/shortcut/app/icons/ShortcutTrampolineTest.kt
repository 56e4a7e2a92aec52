/*
 * Checks the path of an icon shortcut under Robolectric: pinning it through ShortCutManager,
 * resolving its launch intent to ChangeIconProxyActivity, and running that activity when the
 * shortcut is tapped. The app field fixes the application's process name when the test class is
 * constructed. installApp registers a fake package and activity with the shadow package manager,
 * so the proxy has a target to launch. Each test builds its own intents and activities, so tests
 * share only the application and its package manager.
 */
package com.talsano.shortcut.app.icons

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.graphics.Bitmap
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.shortcut.ShortCutManager
import app.shortcut.ShortcutCreator
import com.magicwidget.themepack.iconchanger.allfree.R
import com.talsano.shortcut.app.icons.activity.ChangeIconProxyActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * J9/J11: an icon installed as a home-screen shortcut, and the shortcut's tap. ShortcutCreator pins
 * a shortcut whose launch intent (app://theme.icon/...) the manifest routes to
 * ChangeIconProxyActivity, which opens the chosen app's launcher activity.
 */
@RunWith(AndroidJUnit4::class)
class ShortcutTrampolineTest {
    /**
     * The initializer runs as each test instance is constructed, so every test sees the process
     * name set. It writes only when the field is null, so a value that is already present is kept.
     */
    private val app: Application = ApplicationProvider.getApplicationContext<Application>().also {
        // Android names the process after the package when the manifest names none; Robolectric
        // leaves it unset.
        if (it.applicationInfo.processName == null) it.applicationInfo.processName = it.packageName
    }

    /**
     * Registers pkg with a single activity in the shadow package manager. tapOpensTheChosenApp
     * calls this before starting the proxy, while missingAppShowsFailureAndCloses leaves its
     * package uninstalled.
     */
    private fun installApp(pkg: String, activity: String) {
        val info = ActivityInfo().apply {
            packageName = pkg
            name = activity
            // The activity and the package share this one ApplicationInfo object, so both report
            // the same package name.
            applicationInfo = ApplicationInfo().apply { packageName = pkg }
        }
        val packageInfo = PackageInfo().apply {
            packageName = pkg
            applicationInfo = info.applicationInfo
            activities = arrayOf(info)
        }
        // The package record and the activity record are registered with two separate calls, and
        // both are made.
        shadowOf(app.packageManager).installPackage(packageInfo)
        shadowOf(app.packageManager).addOrUpdateActivity(info)
    }

    @Test
    fun pinnedShortcutIsFoundByItsId() {
        val manager: ShortCutManager = ShortcutCreator()
        val icon = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888)
        manager.createShortcut(app, "com.example.mail", "Mail", "com.example.mail.Main", icon, "https://x/mail.png")

        // The id is rebuilt from the same package, label and icon URL that were passed to
        // createShortcut. The second check changes only the URL, so a match there would mean the
        // id ignores the URL.
        val id = manager.buildShortcutId("com.example.mail", "Mail", "https://x/mail.png")
        assertTrue(manager.hasPinnedShortcut(app, id))
        assertFalse(manager.hasPinnedShortcut(app, manager.buildShortcutId("com.example.mail", "Mail", "other")))
    }

    @Test
    fun launchIntentOpensTheProxy() {
        // setPackage limits resolution to this app's own activities, so the assertion checks the
        // app's own routing of the launch intent.
        val launch = ShortcutCreator().buildLaunchIntent(app.applicationInfo).setPackage(app.packageName)
        val resolved = app.packageManager.resolveActivity(launch, 0)
        assertNotNull(resolved)
        assertEquals(ChangeIconProxyActivity::class.java.name, resolved!!.activityInfo.name)
    }

    @Test
    fun tapOpensTheChosenApp() {
        installApp("com.example.mail", "com.example.mail.Main")
        // The intent names its class explicitly and carries the two extras the proxy reads:
        // packageName and mainActivity.
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("app://theme.icon/x"))
            .setClass(app, ChangeIconProxyActivity::class.java)
            .putExtra("packageName", "com.example.mail")
            .putExtra("mainActivity", "com.example.mail.Main")
        val activity = Robolectric.buildActivity(ChangeIconProxyActivity::class.java, intent).create().get()

        // The proxy starts the chosen app during create(), so the started intent is already
        // recorded when create() returns.
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(ComponentName("com.example.mail", "com.example.mail.Main"), started.component)
        assertTrue(started.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun missingAppShowsFailureAndCloses() {
        // installApp is not called here, so com.example.gone is unknown to the package manager,
        // and nothing is started.
        val intent = Intent(app, ChangeIconProxyActivity::class.java)
            .putExtra("packageName", "com.example.gone")
            .putExtra("mainActivity", "com.example.gone.Main")
        val activity = Robolectric.buildActivity(ChangeIconProxyActivity::class.java, intent).create().get()

        assertEquals(null, shadowOf(activity).nextStartedActivity)
        assertEquals(app.getString(R.string.proxy_failed), ShadowToast.getTextOfLatestToast())
        assertTrue(activity.isFinishing)
    }
}

/*
 * Finds the launcher activity through the package manager and then follows the chain of started
 * activities. Each activity is built up to resumed, the main looper runs for ten seconds of clock,
 * and its window is drawn into a PNG. The next intent the app started then becomes the next
 * activity. The loop stops when nothing was started or an already visited class comes up again. On
 * MainActivity each bottom tab is also clicked and saved.
 */
package com.talsano.shortcut

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start command: starts the app as Android does (the Application, then the
 * manifest's launcher activity) and saves a screenshot of each screen it reaches under
 * target/screens/. The backend stand-in runs on a free loopback port meanwhile.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartAppTest {
    /**
     * A fresh server for this test, torn down by the rule afterwards.
     */
    @get:Rule val backend = BackendRule()

    @Test
    fun start() {
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        println("Application: ${app.javaClass.name}")
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        // firstOrNull, so a manifest without a launcher ends the test with a message instead of
        // failing it.
        val info = app.packageManager.queryIntentActivities(launcher, 0).firstOrNull()
        if (info == null) {
            println("The manifest declares no launcher activity yet: only the Application was started.")
            return
        }
        var intent: Intent? = launcher.setClassName(app, info.activityInfo.name)
        val seen = mutableSetOf<String>()
        // seen.add returns false for a class already visited, which ends a cycle such as one
        // activity starting the previous one again.
        while (intent != null && seen.add(intent.component!!.className)) {
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(intent.component!!.className) as Class<out Activity>
            val activity = Robolectric.buildActivity(type, intent).setup().get()
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(10))
            save(activity)
            if (activity is MainActivity) saveTabs(activity)
            // Takes the next activity the app asked to start and removes it from the queue; null
            // ends the loop.
            intent = shadowOf(app).nextStartedActivity
        }
    }

    /** Selects each bottom tab in turn and saves a screenshot of it. */
    private fun saveTabs(main: MainActivity) {
        val tabs = mapOf(
            "Themes" to com.magicwidget.themepack.iconchanger.allfree.R.id.navigationThemes,
            "Icons" to com.magicwidget.themepack.iconchanger.allfree.R.id.navigationIcons,
            "Widgets" to com.magicwidget.themepack.iconchanger.allfree.R.id.navigationWidgets,
            "Mine" to com.magicwidget.themepack.iconchanger.allfree.R.id.navigationSetting,
        )
        for ((name, id) in tabs) {
            main.findViewById<android.view.View>(id).performClick()
            // The tab's first page comes from the backend on a worker thread.
            repeat(10) {
                shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200))
                Thread.sleep(100)
            }
            save(main, "MainActivity-$name")
        }
    }

    private fun save(activity: Activity, name: String = activity.javaClass.simpleName) {
        val view = activity.window.decorView
        // Bitmap.createBitmap throws on zero sizes, so an activity that was never laid out still
        // yields a 1x1 image.
        val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // A relative path, resolved against the directory the test JVM runs in.
        val file = File("target/screens/$name.png")
        file.parentFile.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen: ${activity.javaClass.name} -> $file")
    }
}

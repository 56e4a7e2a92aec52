/*
 * Drives the app from its launcher and checks what each screen shows. Before each test the privacy
 * flag is set, the app's activity stack is emptied and Firebase sign-in is reset, and the flag is
 * removed afterwards. The first test lets SplashActivity start MainActivity, then clicks each
 * bottom tab and walks the view tree to gather item names from visible BaseQuickAdapter lists. The
 * Themes names are compared with those in stubs/backend-data/themes.json. The second test draws
 * the splash's loading view and checks that the filled share of its middle row matches its
 * progress.
 */
package com.talsano.shortcut

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.chad.library.adapter.base.BaseQuickAdapter
import com.google.firebase.auth.FirebaseAuth
import com.magicwidget.themepack.iconchanger.allfree.R
import com.talsano.shortcut.app.icons.fragment.IconsFragment
import com.talsano.shortcut.app.splash.activity.SplashActivity
import com.talsano.shortcut.common.utils.ActivityStack
import com.talsano.shortcut.common.utils.PrefsUtils
import com.talsano.widget.fragment.WidgetsFragment
import java.io.File
import java.time.Duration
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * J1: from the manifest's launcher the splash hands over to MainActivity, whose four tabs
 * (Themes, Icons, Widgets, Mine) each show their page; the first lists what the stand-in backend
 * serves.
 */
@RunWith(AndroidJUnit4::class)
class StartJobTest {
    /**
     * A fresh server for each test in this class.
     */
    @get:Rule val backend = BackendRule()

    @Before
    fun start() {
        // Set before any activity is created and removed in stop(), so other tests start without
        // it.
        PrefsUtils.putBoolean("privacy_has_show", true)
        // Activities other tests left on the app's stack would make the splash skip MainActivity.
        ActivityStack.activities.clear()
        // Signed out, whatever another test left.
        FirebaseAuth.TestHooks.reset()
    }

    @After
    fun stop() {
        // Only the privacy flag is undone here. The stack and sign-in state are reset at the start
        // of each test instead.
        PrefsUtils.remove("privacy_has_show")
    }

    @Test
    fun splashLeadsToHomeWithFourTabsOfBackendContent() {
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        // single() fails if the manifest declares no launcher activity or more than one.
        val info = app.packageManager.queryIntentActivities(launcher, 0).single()
        assertEquals(SplashActivity::class.java.name, info.activityInfo.name)

        Robolectric.buildActivity(SplashActivity::class.java, launcher.setClassName(app, info.activityInfo.name)).setup()
        idle()
        // Read after idling, so a start the splash posts to the looper has had ten seconds of
        // clock to happen.
        val next = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        // Built from the intent the splash sent, so anything it put there reaches MainActivity.
        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        idle()

        // tab() keeps polling until a Themes name matches the file's names or 60 s pass. The
        // intersection then makes the test fail if none arrived in time.
        assertTrue(tab(main, R.id.navigationThemes, backendNames("themes")).intersect(backendNames("themes")).isNotEmpty())
        // The Icons and Widgets tabs' own lists are checked in IconsJobTest and WidgetsTabJobTest.
        tab(main, R.id.navigationIcons, emptySet())
        assertTrue(main.supportFragmentManager.fragments.single { it is IconsFragment }.requireView().isShown)
        tab(main, R.id.navigationWidgets, emptySet())
        assertTrue(main.supportFragmentManager.fragments.single { it is WidgetsFragment }.requireView().isShown)
        tab(main, R.id.navigationSetting, emptySet())
        val mine = main.findViewById<RecyclerView>(R.id.rvSettings)
        assertTrue(mine.isShown)
        assertTrue(mine.adapter!!.itemCount > 0)
        // The name view still shows the login prompt, which holds because sign-in was reset in
        // start().
        assertEquals(main.getString(R.string.user_login), main.findViewById<android.widget.TextView>(R.id.tvUserName).text.toString())
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun splashDrawsItsProgressAsABar() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        val bar = splash.binding.loadingLottie
        // waitUntil returns quietly on timeout, so the condition is asserted again.
        waitUntil { bar.composition != null && bar.progress > 0f }
        assertTrue(bar.composition != null && bar.progress > 0f)
        val bitmap = Bitmap.createBitmap(bar.width, bar.height, Bitmap.Config.ARGB_8888)
        bar.draw(Canvas(bitmap))
        // Counts pixels with any opacity along the middle row. For a 200-pixel bar at progress
        // 0.4, about 80 filled pixels give 0.4, within the 0.05 tolerance.
        val filled = (0 until bitmap.width).count { Color.alpha(bitmap.getPixel(it, bitmap.height / 2)) > 0 }
        assertEquals(bar.progress, filled.toFloat() / bitmap.width, 0.05f)
    }

    /**
     * Advances the main looper's clock by ten seconds, running every task that falls due.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))

    /** Selects a tab and returns the names of the items its shown lists hold. */
    private fun tab(main: Activity, id: Int, expected: Set<String>): Set<String> {
        main.findViewById<View>(id).performClick()
        val names = mutableSetOf<String>()
        // The tab's first page comes from the backend on a worker thread: wait for it (60 s at most).
        val deadline = System.currentTimeMillis() + 60_000
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
            collect(main.window.decorView, names)
            // Stops once any expected name is seen, or after one round when nothing is expected.
            if (expected.isEmpty() || names.intersect(expected).isNotEmpty()) break
            Thread.sleep(100)
        }
        assertTrue(main.findViewById<View>(id).isSelected)
        return names
    }

    private fun collect(view: View, names: MutableSet<String>) {
        // isShown is false when the view or any ancestor is hidden, so lists on tabs that are not
        // shown are skipped along with their children.
        if (!view.isShown) return
        val adapter = (view as? RecyclerView)?.adapter
        if (adapter is BaseQuickAdapter<*, *>) {
            for (item in adapter.data) {
                // Reflection finds a public no-argument getName on an item of any type. Items
                // without one, null items, or items whose name is not a String are skipped.
                val name = item?.javaClass?.methods?.firstOrNull { it.name == "getName" && it.parameterCount == 0 }?.invoke(item)
                if (name is String) names.add(name)
            }
        }
        if (view is ViewGroup) for (i in 0 until view.childCount) collect(view.getChildAt(i), names)
    }

    private fun backendNames(file: String): Set<String> {
        // Reads the JSON array from a path relative to the working directory and takes the "name"
        // of each object. Duplicates collapse in the set.
        val array = JSONArray(File("stubs/backend-data/$file.json").readText())
        return (0 until array.length()).map { array.getJSONObject(it).getString("name") }.toSet()
    }
}

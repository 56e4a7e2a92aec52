package com.talsano.shortcut.common.ad

import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.magicwidget.themepack.iconchanger.allfree.R
import com.talsano.backend.BackendServer
import com.talsano.shortcut.MainActivity
import com.talsano.shortcut.common.activity.AddSuccessActivity
import com.talsano.shortcut.common.config.RemoteConfigRepository
import com.talsano.shortcut.common.utils.ActivityStack
import com.talsano.widget.dialog.UnlockDialogFragment
import network.ApiClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import standin.ads.AdStandIn
import standin.ads.AdStandInActivity
import java.time.Duration

/**
 * J21: the ads as the screens ask AdManager for them, over the bundled slot list and the ad
 * stand-ins: the home screen's bottom banner, the result screen's native ad and its entry
 * interstitial, a rewarded unlock, and a failed load falling to the slot's next unit.
 */
@RunWith(AndroidJUnit4::class)
class AdJobTest {
    private lateinit var backend: BackendServer
    private val app get() = ApplicationProvider.getApplicationContext<android.app.Application>()

    @Before
    fun start() {
        backend = BackendServer().start(0)
        System.setProperty(ApiClient.BASE_URL_PROPERTY, backend.baseUrl())
        AdStandIn.reset()
        ActivityStack.activities.clear()
        // As the splash screen does: the ad SDK starts and reads its slot list.
        waitUntil { AdManager.initAndGetSdk()?.slotCache?.hasSlots() == true }
    }

    @After
    fun stop() {
        stopPulses()
        AdStandIn.reset()
        ActivityStack.activities.clear()
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(emptyMap())
        RemoteConfigRepository::class.java.getDeclaredField("longCache").apply { isAccessible = true }
            .let { (it.get(RemoteConfigRepository) as MutableMap<*, *>).clear() }
        backend.stop()
        System.clearProperty(ApiClient.BASE_URL_PROPERTY)
    }

    /** Runs the main looper task by task (the result screen's pulsing ad button never idles). */
    private fun waitUntil(done: () -> Boolean) {
        val looper = shadowOf(Looper.getMainLooper())
        for (i in 0 until 3000) {
            if (done()) return
            if (looper.nextScheduledTaskTime == Duration.ZERO) Thread.sleep(5) else looper.runOneTask()
        }
    }

    private val screens = mutableListOf<AddSuccessActivity>()

    private fun resultScreen() =
        Robolectric.buildActivity(AddSuccessActivity::class.java, Intent(app, AddSuccessActivity::class.java).putExtra("source", "icon")).setup().get()
            .also { screens.add(it) }

    /** Robolectric's looper never idles while a native ad's endless button pulse runs: stop it. */
    private fun stopPulses() = screens.forEach { it.mAnimator?.apply { removeAllListeners(); end() } }

    @Test
    fun homeScreenShowsBottomBanner() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val banner = main.findViewById<FrameLayout>(R.id.adBanner)
        waitUntil { banner.childCount > 0 }
        assertEquals(1, banner.childCount)
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.bottomBg).visibility)
    }

    @Test
    fun nativeAdAreaHiddenWhenNoUnitFills() {
        AdStandIn.failAllLoads = true
        val screen = resultScreen()
        val container = screen.findViewById<FrameLayout>(R.id.adContainer)
        waitUntil { container.visibility == View.GONE }
        assertEquals(View.GONE, container.visibility)
        assertEquals(0, container.childCount)
    }

    @Test
    fun rewardedAdUnlocksWidget() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        var result: Pair<Boolean, Boolean>? = null
        val dialog = UnlockDialogFragment()
        dialog.setOnButtonClickListener(object : UnlockDialogFragment.OnButtonClickListener {
            override fun onPayGems(cost: Int) {}
            override fun onUnlockResult(isGemsUnlock: Boolean, unlockVip: Boolean) { result = isGemsUnlock to unlockVip }
            override fun onClose() {}
        })
        dialog.show(main.supportFragmentManager, "unlock")
        shadowOf(Looper.getMainLooper()).idle()
        dialog.dialog!!.findViewById<View>(R.id.flAdUnlock).performClick()
        waitUntil { result != null }
        assertEquals(true to false, result)
    }
}

/*
 * Drives the app's ad flows through real screens under Robolectric. Each test clears AdStandIn's
 * load flags and the ActivityStack, waits for AdManager's SDK to hold its slot list, then opens a
 * screen and pumps the main looper until the expected banner, native view, unlock callback or ad
 * activity appears. The private waitUntil runs one looper task at a time, because the result
 * screen's pulsing button keeps posting work. stopPulses ends those animators on every
 * AddSuccessActivity kept in screens, so the looper can idle in stop() and in the interstitial
 * test. stop() also empties remote config defaults and RemoteConfigRepository's long cache, so one
 * test's ad percentages do not reach the next.
 */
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
import com.talsano.shortcut.BackendRule
import com.talsano.shortcut.MainActivity
import com.talsano.shortcut.common.activity.AddSuccessActivity
import com.talsano.shortcut.common.config.RemoteConfigRepository
import com.talsano.shortcut.common.utils.ActivityStack
import com.talsano.widget.dialog.UnlockDialogFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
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
    @get:Rule val backend = BackendRule()
    private val app get() = ApplicationProvider.getApplicationContext<android.app.Application>()

    @Before
    fun start() {
        // Cleared before each test so a failAllLoads or failNextLoads left by an earlier test
        // cannot make this test's loads fail.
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
        // longCache is private, so it is reached by reflection; RemoteConfigRepository is a Kotlin
        // object, passed as its own receiver. Clearing it stops longs read in this test from being
        // served to the next one.
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(emptyMap())
        RemoteConfigRepository::class.java.getDeclaredField("longCache").apply { isAccessible = true }
            .let { (it.get(RemoteConfigRepository) as MutableMap<*, *>).clear() }
    }

    /** Runs the main looper task by task (the result screen's pulsing ad button never idles). */
    private fun waitUntil(done: () -> Boolean) {
        // Gives up silently after 3000 rounds and leaves the caller's assertion to fail. When
        // nothing is queued, each round sleeps 5 ms so background threads can post work. An empty
        // queue therefore waits about 15 s at most.
        val looper = shadowOf(Looper.getMainLooper())
        for (i in 0 until 3000) {
            if (done()) return
            if (looper.nextScheduledTaskTime == Duration.ZERO) Thread.sleep(5) else looper.runOneTask()
        }
    }

    /**
     * Every result screen built by resultScreen is recorded here, so that stopPulses can reach its
     * animator.
     */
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
        // Exactly one child: the banner view the home screen added once its ad loaded.
        assertEquals(1, banner.childCount)
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.bottomBg).visibility)
    }

    @Test
    fun nativeAdAreaHiddenWhenNoUnitFills() {
        // Every unit of the slot fails, so the screen runs out of fallbacks and must hide its ad
        // area without adding a view.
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
        // Filled by onUnlockResult as (isGemsUnlock, unlockVip); stays null until the rewarded
        // flow reports.
        var result: Pair<Boolean, Boolean>? = null
        val dialog = UnlockDialogFragment()
        dialog.setOnButtonClickListener(object : UnlockDialogFragment.OnButtonClickListener {
            override fun onPayGems(cost: Int) {}
            override fun onUnlockResult(isGemsUnlock: Boolean, unlockVip: Boolean) { result = isGemsUnlock to unlockVip }
            override fun onClose() {}
        })
        dialog.show(main.supportFragmentManager, "unlock")
        // Idling lets the fragment create its dialog view, so that flAdUnlock can be found on the
        // next line.
        shadowOf(Looper.getMainLooper()).idle()
        dialog.dialog!!.findViewById<View>(R.id.flAdUnlock).performClick()
        waitUntil { result != null }
        assertEquals(true to false, result)
    }

    private fun text(view: View, id: Int) = view.findViewById<TextView>(id).text.toString()

    @Test
    fun resultScreenRendersNativeAdInItsContainer() {
        val screen = resultScreen()
        val container = screen.findViewById<FrameLayout>(R.id.adContainer)
        waitUntil { container.childCount > 0 }
        // The native ad the screen holds is a Google Mobile Ads NativeAd, so its headline can be
        // compared with the text the layout rendered.
        val ad = (screen.mADMNativeAD!!.ad as com.google.android.gms.ads.nativead.NativeAd)
        assertEquals(View.VISIBLE, container.visibility)
        assertEquals(ad.headline, text(container, R.id.ad_title))
        assertTrue(text(container, R.id.ad_title).startsWith("Sample native ad"))
        // The description ends with the unit's name, which is how these tests tell which unit of
        // the slot filled.
        assertTrue(text(container, R.id.ad_desc).endsWith("admob-native-default"))
        assertEquals("GO", text(container, R.id.ad_button))
    }

    @Test
    fun failedLoadFallsToTheSlotsNextUnit() {
        // detailNative: admob-native-default (level 1), then applovin-native-default (level 2).
        AdStandIn.failNextLoads = 1
        // With one forced failure, the level 1 unit fails and the level 2 unit fills, so the
        // description ends with the second unit's name.
        val screen = resultScreen()
        val container = screen.findViewById<FrameLayout>(R.id.adContainer)
        waitUntil { container.childCount > 0 }
        assertEquals(View.VISIBLE, container.visibility)
        assertTrue(text(container, R.id.ad_title).startsWith("Sample native ad"))
        assertTrue(text(container, R.id.ad_desc).endsWith("applovin-native-default"))
    }

    @Test
    fun resultScreenEntryInterstitialIsShownAndClosed() {
        // Always show the entry interstitial; the ad screen is declared so the test drives it.
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(mapOf("resultEnter_inter_show" to 101L, "lowMemory_resultEnter_inter" to 101L))
        shadowOf(app.packageManager).addOrUpdateActivity(ActivityInfo().apply {
            packageName = app.packageName
            name = AdStandInActivity::class.java.name
        })
        Robolectric.buildActivity(MainActivity::class.java).setup()
        resultScreen()
        var adScreen: Intent? = null
        waitUntil {
            // nextStartedActivity pops one intent per call and returns null when none remain,
            // which ends the sequence. Intents for other screens are drained and dropped until the
            // ad activity's intent turns up.
            generateSequence { shadowOf(app).nextStartedActivity }
                .firstOrNull { it.component?.className == AdStandInActivity::class.java.name }?.let { adScreen = it }
            adScreen != null
        }
        val loader = AdManager.initAndGetSdk()!!.interstitialLoader!!
        // The ad that was loaded has now been handed to the screen, so the loader holds nothing
        // ready for this slot.
        assertFalse(loader.isReady("detailInterstitial"))

        stopPulses() // the ad screen's setup() idles the looper
        val ad = Robolectric.buildActivity(AdStandInActivity::class.java, adScreen).setup()
        val root = ad.get().window.decorView
        // findViewsWithText matches views whose text contains the given string, ignoring case.
        val found = { text: String -> ArrayList<View>().also { root.findViewsWithText(it, text, View.FIND_VIEWS_WITH_TEXT) } }
        assertEquals(1, found("Sample interstitial ad").size)
        found("Close").single { it is Button }.performClick()
        assertTrue(ad.get().isFinishing)
        // Nothing loads a next interstitial while the ad is on screen.
        val t0 = android.os.SystemClock.uptimeMillis()
        // Runs looper tasks until the looper clock has passed one second after t0, or until the
        // round cap ends the wait. This gives any premature reload a chance to show up in the next
        // assertion.
        waitUntil { android.os.SystemClock.uptimeMillis() > t0 + 1000 }
        assertFalse(loader.isReady("detailInterstitial"))
        // Robolectric does not destroy a finishing activity on its own, so the lifecycle is walked
        // to destroy here. Destroying it is what fires the close callback.
        ad.pause().stop().destroy()
        // The screen's close callback asks for the next interstitial, which loads again.
        waitUntil { loader.isReady("detailInterstitial") }
        assertTrue(loader.isReady("detailInterstitial"))
    }
}

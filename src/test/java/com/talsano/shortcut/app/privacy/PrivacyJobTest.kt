/*
 * Drives the privacy consent dialog through MainActivity and SplashActivity, and checks the stored
 * privacy_has_show flag. reset clears that flag both before and after every test, so a choice made
 * in one test never carries into another. Dialogs are found by the privacy_policy fragment tag
 * once the main looper has been idled. The SIM country ISO set on the shadow TelephonyManager
 * decides whether PrivacyHelper asks at all.
 */
package com.talsano.shortcut.app.privacy

import android.content.Context
import android.os.Looper
import android.telephony.TelephonyManager
import android.view.View
import androidx.fragment.app.DialogFragment
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.magicwidget.themepack.iconchanger.allfree.R
import com.talsano.shortcut.MainActivity
import com.talsano.shortcut.app.splash.activity.SplashActivity
import com.talsano.shortcut.common.utils.PrefsUtils
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** J2: the privacy consent dialog; the choice is remembered, a refusal on the splash closes it. */
@RunWith(AndroidJUnit4::class)
class PrivacyJobTest {
    @Before @After
    fun reset() = PrefsUtils.remove("privacy_has_show")

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun dialog(activity: androidx.fragment.app.FragmentActivity) =
        activity.supportFragmentManager.findFragmentByTag("privacy_policy") as DialogFragment?

    @Test
    fun acceptOnHomeIsRemembered() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        val shown = dialog(main)!!
        assertTrue(shown.dialog!!.isShowing)
        shown.dialog!!.findViewById<View>(R.id.yes).performClick()
        idle()
        assertNull(dialog(main))
        assertTrue(PrefsUtils.getBoolean("privacy_has_show", false))

        // A second MainActivity shows that the saved flag, and not state held in the first
        // activity, is what keeps the dialog away.
        val again = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        assertNull(dialog(again))
    }

    @Test
    fun refusalOnSplashInRegionClosesItAndAsksAgain() {
        val app = ApplicationProvider.getApplicationContext<Context>()
        // A French SIM puts the device in the region where consent is asked, so the splash screen
        // shows the dialog.
        shadowOf(app.getSystemService(TelephonyManager::class.java)).setSimCountryIso("fr")
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        idle()
        dialog(splash)!!.dialog!!.findViewById<View>(R.id.no).performClick()
        idle()
        assertTrue(splash.isFinishing)
        assertFalse(PrefsUtils.getBoolean("privacy_has_show", false))
        // The refusal leaves the flag unset, so the helper still reports the dialog as due.
        assertTrue(PrivacyHelperCheck.due(app))
    }

    @Test
    fun askedInTheEuRegionOnly() {
        val app = ApplicationProvider.getApplicationContext<Context>()
        val sim = shadowOf(app.getSystemService(TelephonyManager::class.java))
        sim.setSimCountryIso("hr")
        assertTrue(PrivacyHelperCheck.due(app))
        // The same call gives opposite results for the two country codes.
        sim.setSimCountryIso("ci")
        assertFalse(PrivacyHelperCheck.due(app))
    }
}

/**
 * Wraps PrivacyHelper.shouldShowPrivacy with its second argument fixed to true, so the tests read
 * as a single due() check.
 */
private object PrivacyHelperCheck {
    fun due(context: Context) = app.privacy.PrivacyHelper.shouldShowPrivacy(context, true)
}

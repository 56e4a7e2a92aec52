package com.talsano.shortcut.app.vip

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.android.billingclient.api.BillingClient
import com.magicwidget.themepack.iconchanger.allfree.R
import com.talsano.shortcut.BackendRule
import com.talsano.shortcut.MainActivity
import com.talsano.shortcut.common.activity.AddSuccessActivity
import com.talsano.shortcut.common.subscribe.isSubscribed
import com.talsano.shortcut.common.subscribe.subscribedCache
import com.talsano.shortcut.common.utils.ActivityStack
import com.talsano.shortcut.common.utils.AppDispatchers
import com.talsano.shortcut.common.utils.PrefsUtils
import com.xm.play.billing.Billing
import com.xm.play.billing.BillingConfig
import floatwindow.FloatManager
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
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import sku.SkuList
import standin.ads.AdStandIn
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.time.Duration
import java.util.Base64
import kotlinx.coroutines.launch

/**
 * J19: the VIP paywall opened from the home banner, with the billing stand-in's prices; a purchase
 * the stand-in leaves unpaid, one a test marks paid (signed with the key the app is configured
 * with), one signed with another key; the home banner's rules; the VIP float dialog.
 *
 * Billing builds its data source once, from Billing.config, on first use. These tests run in a
 * sandbox of their own (the extra instrumented package gives it its own class loader), where the
 * first use is theirs: each sets Billing.config, as the Application does, with the public key that
 * matches the stand-in's signing key, before MainActivity starts billing.
 */
@RunWith(AndroidJUnit4::class)
@Config(instrumentedPackages = ["com.xm.play.billing"])
class VipJobTest {
    companion object {
        /** The Play licence key pair of these tests: the stand-in signs with it, the app checks with it. */
        val playKey: KeyPair = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.genKeyPair()
    }

    @get:Rule val backend = BackendRule()
    private val app get() = ApplicationProvider.getApplicationContext<android.app.Application>()
    private val controllers = mutableListOf<ActivityController<out Activity>>()

    @Before
    fun start() {
        BillingClient.TestHooks.reset()
        BillingClient.TestHooks.setSigningKey(playKey.private)
        AdStandIn.reset()
        Billing.config = BillingConfig(false).also {
            it.application = app
            it.defaultScope = AppDispatchers.appScope
            it.publicKey = Base64.getEncoder().encodeToString(playKey.public.encoded)
        }
        // Billing lives as long as this class's sandbox: bring what it holds back to the stand-in's
        // purchases (none), as a new process would start.
        AppDispatchers.appScope.launch { Billing.repository.refreshPurchases() }
        idle()
        subscribedCache = null
        PrefsUtils.putBoolean("key_subs", false)
        VipHomeBannerHelper.closed = false
        VipHomeBannerHelper.visible = true
        ActivityStack.activities.clear()
    }

    @After
    fun stop() {
        VipDialogHelper.dismissDialog()
        controllers.reversed().forEach { runCatching { it.pause().stop().destroy() } }
        ActivityStack.activities.clear()
        BillingClient.TestHooks.reset()
        AdStandIn.reset()
    }

    private fun idle(ms: Long = 1000) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun <T : Activity> launch(type: Class<T>, intent: Intent? = null): T {
        val controller = Robolectric.buildActivity(type, intent).setup()
        controllers += controller
        idle()
        return controller.get()
    }

    private fun home(): MainActivity = launch(MainActivity::class.java)

    /** Taps the home banner and opens the paywall it starts, as Android would. */
    private fun openPaywallFromBanner(main: MainActivity): VipActivity {
        main.binding.rlVipBanner.performClick()
        val started = shadowOf(main).nextStartedActivityForResult
        assertEquals(VipActivity::class.java.name, started.intent.component!!.className)
        assertEquals(VipActivity.REQUEST_CODE_REMOVE_ADS, started.requestCode)
        assertEquals(VipActivity.HOME_BANNER, started.intent.getStringExtra("source"))
        return launch(VipActivity::class.java, started.intent)
    }

    @Test
    fun paywallShowsTheStandInPricesAndAnUnpaidPurchaseKeepsTheUserUnsubscribed() {
        val main = home()
        assertEquals(View.VISIBLE, main.binding.rlVipBanner.visibility)
        val vip = openPaywallFromBanner(main)

        // The stand-in prices every subscription at $4.99 (USD).
        assertEquals("$4.99/week", vip.binding.tvVipWeek.text.toString())
        assertEquals("$4.99/month", vip.binding.tvVipMonth.text.toString())
        assertEquals("$4.99/year", vip.binding.tvVipYear.text.toString())
        assertEquals(app.getString(R.string.vip_per_week, "$1.25"), vip.binding.tvVipMonthPerWeek.text.toString())
        assertEquals(app.getString(R.string.vip_per_week, "$0.10"), vip.binding.tvVipYearPerWeek.text.toString())

        vip.binding.tvVipContinue.performClick()
        idle()

        assertFalse(vip.isFinishing)
        assertFalse(isSubscribed())
        assertFalse(PrefsUtils.getBoolean("key_subs", true))
    }

    @Test
    fun paidPurchaseSubscribesClosesThePaywallAndHidesTheHomeBanner() {
        val main = home()
        val vip = openPaywallFromBanner(main)
        BillingClient.TestHooks.markNextPurchasePaid(SkuList.subs[VipActivity.INDEX_YEAR])

        vip.binding.btnVipYear.performClick()
        vip.binding.tvVipContinue.performClick()
        idle()

        assertTrue(isSubscribed())
        assertTrue(PrefsUtils.getBoolean("key_subs", false))
        assertTrue(vip.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(vip).resultCode)
        assertNotNull(Billing.repository.getResultPurchase(SkuList.subs[VipActivity.INDEX_YEAR]))

        // Subscribers get no VIP banner on the home tabs.
        main.binding.navigationIcons.performClick()
        assertEquals(View.GONE, main.binding.rlVipBanner.visibility)
    }

    @Test
    fun purchaseSignedWithAnotherKeyIsNotGranted() {
        BillingClient.TestHooks.setSigningKey(
            KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.genKeyPair().private
        )
        val vip = openPaywallFromBanner(home())
        BillingClient.TestHooks.markNextPurchasePaid(SkuList.subs[VipActivity.INDEX_MONTH])

        vip.binding.tvVipContinue.performClick()
        idle()

        assertFalse(isSubscribed())
        assertFalse(vip.isFinishing)
    }

    @Test
    fun homeBannerShowsOnContentTabsUntilClosed() {
        val main = home()
        main.binding.navigationWidgets.performClick()
        assertEquals(View.GONE, main.binding.rlVipBanner.visibility)
        main.binding.navigationThemes.performClick()
        assertEquals(View.VISIBLE, main.binding.rlVipBanner.visibility)

        main.binding.ivVipBannerClose.performClick()
        idle()

        assertTrue(VipHomeBannerHelper.closed)
        main.binding.navigationIcons.performClick()
        assertEquals(View.GONE, main.binding.rlVipBanner.visibility)
        main.binding.navigationThemes.performClick()
        assertEquals(View.GONE, main.binding.rlVipBanner.visibility)
    }

    @Test
    fun floatDialogShowsAfterThirdIconInstallAndBackDismissesIt() {
        home()
        // No ads on the result screen: the VIP dialog follows the failed entry interstitial.
        AdStandIn.failAllLoads = true
        repeat(3) { VipDialogHelper.incrementCount(VipDialogHelper.sourceIcon) }
        val intent = Intent(app, AddSuccessActivity::class.java).putExtra("source", AddSuccessActivity.ICON)
        val success = launch(AddSuccessActivity::class.java, intent)

        assertTrue(VipDialogHelper.isDialogShowing())
        val root = FloatManager.getFloatWindow("VipFloatDialog")!!.frameLayout!!
        assertTrue(root.isAttachedToWindow)

        success.onBackPressed()
        idle()

        assertFalse(VipDialogHelper.isDialogShowing())
        assertFalse(root.isAttachedToWindow)
        // Back only closed the dialog: the screen stays.
        assertFalse(success.isFinishing)
    }

    @Test
    fun tappingTheFloatDialogAfterSecondWidgetOpensThePaywall() {
        home()
        AdStandIn.failAllLoads = true
        repeat(2) { VipDialogHelper.incrementCount(VipDialogHelper.sourceWidget) }
        val intent = Intent(app, AddSuccessActivity::class.java).putExtra("source", AddSuccessActivity.WIDGET)
        val success = launch(AddSuccessActivity::class.java, intent)
        assertTrue(VipDialogHelper.isDialogShowing())
        val content = FloatManager.getFloatWindow("VipFloatDialog")!!.frameLayout!!.getChildAt(0)

        val now = SystemClock.uptimeMillis()
        content.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10f, 10f, 0))
        content.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10f, 10f, 0))
        idle()

        assertFalse(VipDialogHelper.isDialogShowing())
        val started = shadowOf(success).nextStartedActivityForResult
        assertEquals(VipActivity::class.java.name, started.intent.component!!.className)
        assertEquals(VipActivity.NO_ADS, started.intent.getStringExtra("source"))
    }
}

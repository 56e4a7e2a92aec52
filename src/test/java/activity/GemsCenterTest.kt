package activity

import android.app.Dialog
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.android.billingclient.api.BillingClient
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.magicwidget.themepack.iconchanger.allfree.R
import com.talsano.shortcut.app.vip.VipDialogHelper
import com.talsano.shortcut.common.config.RemoteConfigRepository
import com.talsano.shortcut.common.utils.PrefsUtils
import com.talsano.widget.activity.EditWidgetActivity
import com.talsano.widget.model.WidgetInfo
import com.xm.play.billing.Billing
import model.GemsTaskModel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import repository.GemsDataSource
import repository.GemsRepository
import sku.SkuList
import standin.ads.AdStandIn
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.time.Duration
import java.util.Base64

/**
 * J20, the Gems Center: the daily gift (once a day), sharing (three a day, the count going down),
 * a gem pack bought through Play Billing (the billing stand-in, paid only
 * by this test's own call, the purchase signed with a test key set through Billing.config), and
 * spending gems to unlock content (the photo-widget editor), whose not-enough path opens the Gems
 * Center; and a watched video (AdManager's rewarded ad, the ad stand-in) credited, each later video
 * of the day paying more, and the not-enough entry offering a video once two have paid.
 */
@RunWith(AndroidJUnit4::class)
class GemsCenterTest {
    private val app get() = ApplicationProvider.getApplicationContext<android.app.Application>()
    private val gems get() = GemsRepository.getInstance()

    @Before
    fun setUp() {
        PrefsUtils.init(app)
        AdStandIn.reset()
        // No ads on these screens: a loaded native ad's button pulses without end, which keeps
        // Robolectric's looper busy.
        AdStandIn.failAllLoads = true
        BillingClient.TestHooks.reset()
    }

    /** Screens opened by the test, destroyed after it (their ads' animations stop with them). */
    private val opened = mutableListOf<ActivityController<*>>()

    @After
    fun tearDown() {
        opened.reversed().forEach { close(it) }
        AdStandIn.reset()
        BillingClient.TestHooks.reset()
    }

    private fun idle(ms: Long = 1000) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun openGemsCenter(): GemsCenterActivity {
        val intent = Intent(app, GemsCenterActivity::class.java)
            .putExtra(GemsCenterActivity.SOURCE, GemsCenterActivity.SOURCE_HOME)
        val controller = Robolectric.buildActivity(GemsCenterActivity::class.java, intent).setup()
        opened.add(controller)
        idleUntil { controller.get().gemsCenterAdapter.data.isNotEmpty() }
        return controller.get()
    }

    private fun close(controller: ActivityController<*>) {
        if (!controller.get().isDestroyed) controller.pause().stop().destroy()
        opened.remove(controller)
    }

    private fun close(activity: android.app.Activity) = close(opened.first { it.get() === activity })

    /** The list laid out on a tall screen, so every row has its view. */
    private fun layOut(activity: GemsCenterActivity): RecyclerView {
        val rv = activity.findViewById<RecyclerView>(R.id.rvTask)
        rv.measure(
            View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY)
        )
        rv.layout(0, 0, 1080, 4000)
        return rv
    }

    private fun row(activity: GemsCenterActivity, type: Class<*>): View? {
        val rv = layOut(activity)
        val index = activity.gemsCenterAdapter.data.indexOfFirst { type.isInstance(it) }
        if (index < 0) return null
        return rv.findViewHolderForAdapterPosition(index)!!.itemView
    }

    private fun text(view: View?, id: Int) = view?.findViewById<TextView>(id)?.text?.toString()

    private fun shownDialog(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

    @Test
    fun dailyGiftIsCreditedOnceADay() {
        val center = openGemsCenter()
        val start = gems.getGems()
        val gift = row(center, GemsTaskModel.GemsDailyGiftItem::class.java)!!
        assertEquals("100", text(gift, R.id.tvGems))
        assertTrue(gift.findViewById<View>(R.id.btnGems).isEnabled)

        gift.findViewById<View>(R.id.btnGems).performClick()
        idle()
        assertEquals(start + 100, gems.getGems())
        assertEquals((start + 100).toString(), text(center.window.decorView, R.id.tvGems))
        assertTrue(text(shownDialog()?.window?.decorView, R.id.content)!!.contains("100"))
        assertFalse(row(center, GemsTaskModel.GemsDailyGiftItem::class.java)!!.findViewById<View>(R.id.btnGems).isEnabled)
        close(center)

        // Later the same day the gift waits for tomorrow.
        val again = openGemsCenter()
        assertFalse(row(again, GemsTaskModel.GemsDailyGiftItem::class.java)!!.findViewById<View>(R.id.btnGems).isEnabled)
        close(again)

        // A claim made yesterday leaves today's gift to claim.
        PrefsUtils.putLong(GemsDailyGiftViewModel_TASK_DAILY, System.currentTimeMillis() - 86_400_000L)
        val nextDay = openGemsCenter()
        assertTrue(row(nextDay, GemsTaskModel.GemsDailyGiftItem::class.java)!!.findViewById<View>(R.id.btnGems).isEnabled)
    }

    @Test
    fun sharingIsCreditedWithTheCountGoingDown() {
        val center = openGemsCenter()
        val start = gems.getGems()
        val share = row(center, GemsTaskModel.GemsShareItem::class.java)!!
        assertEquals("3", text(share, R.id.tvCount))

        share.findViewById<View>(R.id.btnGems).performClick()
        idle()
        assertEquals(start + 10, gems.getGems())
        assertEquals("2", text(row(center, GemsTaskModel.GemsShareItem::class.java), R.id.tvCount))
        val chooser = shadowOf(center).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.contains("play.google.com"))

        // The day's last two shares: the row leaves the list, and stays away on the next visit.
        row(center, GemsTaskModel.GemsShareItem::class.java)!!.findViewById<View>(R.id.btnGems).performClick()
        idle()
        row(center, GemsTaskModel.GemsShareItem::class.java)!!.findViewById<View>(R.id.btnGems).performClick()
        idle()
        assertEquals(start + 30, gems.getGems())
        assertNull(row(center, GemsTaskModel.GemsShareItem::class.java))
        close(center)
        assertNull(row(openGemsCenter(), GemsTaskModel.GemsShareItem::class.java))
    }

    /** What the home screen does at start (MainActivity.initBillingSdk): connect, register the SKUs. */
    private fun startBilling() {
        Billing.repository.initBillingSdkClient()
        Billing.repository.addSkus(SkuList.subs, BillingClient.SkuType.SUBS)
        Billing.repository.addSkus(SkuList.inapp, BillingClient.SkuType.INAPP)
        Billing.repository.addAutoConsumeSkus(SkuList.inapp)
        idle()
    }

    private fun useSigningKeys(app: KeyPair, play: KeyPair) {
        Billing.config.publicKey = Base64.getEncoder().encodeToString(app.public.encoded)
        BillingClient.TestHooks.setSigningKey(play.private)
    }

    private fun buyFirstPack(center: GemsCenterActivity) {
        row(center, GemsTaskModel.GemsPurchaseItem::class.java)!!.performClick()
        idle(2000)
    }

    @Test
    fun boughtGemPackIsCredited() {
        useSigningKeys(KEYS, KEYS)
        startBilling()
        val center = openGemsCenter()
        val start = gems.getGems()
        val pack = row(center, GemsTaskModel.GemsPurchaseItem::class.java)!!
        assertEquals("1000 coins", text(pack, R.id.tv_purchase_gems_content))

        BillingClient.TestHooks.markNextPurchasePaid(SkuList.inapp[0])
        buyFirstPack(center)
        assertEquals(start + 1000, gems.getGems())
        assertEquals((start + 1000).toString(), text(center.window.decorView, R.id.tvGems))

        // The pack was consumed: buying it again (this time left unpaid) adds nothing.
        buyFirstPack(center)
        assertEquals(start + 1000, gems.getGems())
    }

    @Test
    fun gemPackSignedWithAnotherKeyIsNotCredited() {
        useSigningKeys(KEYS, OTHER_KEYS)
        startBilling()
        val center = openGemsCenter()
        val start = gems.getGems()
        BillingClient.TestHooks.markNextPurchasePaid(SkuList.inapp[0])
        buyFirstPack(center)
        assertEquals(start, gems.getGems())
    }

    private fun openLockedWidget(): EditWidgetActivity {
        val info = WidgetInfo("gems-test", null, category = "photo", widgetLayout = WidgetInfo.PHOTO_TYPE_1, vip = 1)
        val intent = Intent(app, EditWidgetActivity::class.java)
            .putExtra(EditWidgetActivity.EXTRA_WIDGET, info)
            .putExtra(EditWidgetActivity.EXTRA_SOURCE, "widgets")
        val controller = Robolectric.buildActivity(EditWidgetActivity::class.java, intent).setup()
        opened.add(controller)
        idle()
        return controller.get()
    }

    @Test
    fun spendingGemsUnlocksContentOrOpensTheGemsCenter() {
        // Too few gems: the Gems Center opens, told the gems were not enough; nothing is taken.
        val poor = openLockedWidget()
        val have = gems.getGems()
        assertTrue(have < 200)
        assertEquals(View.VISIBLE, poor.binding.llUnlock.visibility)
        poor.binding.tvCoinsUnlock.performClick()
        idle()
        val opened = shadowOf(poor).nextStartedActivity
        assertEquals(GemsCenterActivity::class.java.name, opened.component!!.className)
        assertTrue(opened.getBooleanExtra(GemsCenterActivity.GEMS_NOT_ENOUGH, false))
        assertEquals(have, gems.getGems())
        assertEquals(View.VISIBLE, poor.binding.llUnlock.visibility)
        close(poor)
        idle()

        // Enough gems: they are taken and the widget unlocks.
        gems.addGems(250 - have)
        val rich = openLockedWidget()
        rich.binding.tvCoinsUnlock.performClick()
        idle()
        assertEquals(50, gems.getGems())
        assertEquals(View.GONE, rich.binding.llUnlock.visibility)
        assertNull(shadowOf(rich).nextStartedActivity)
    }


    /** Idles until done: the video task's gem counts are read on the IO dispatcher. */
    private fun idleUntil(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 20_000 // a slow machine gets 20 s
        while (System.currentTimeMillis() < deadline) {
            idle(100)
            if (done()) return
            Thread.sleep(10)
        }
    }

    private fun openVideoOffer(center: GemsCenterActivity): Dialog {
        row(center, GemsTaskModel.GemsWatchVideoItem::class.java)!!.findViewById<View>(R.id.btnGems).performClick()
        idleUntil { center.rewardDialog?.isShowing == true }
        return center.rewardDialog!!
    }

    /** Watches one rewarded video from the dialog that is showing; the stand-in's ad shows and closes at once. */
    private fun watchVideo(dialog: Dialog, center: GemsCenterActivity) {
        dialog.findViewById<View>(R.id.ok).performClick()
        assertEquals(View.VISIBLE, dialog.findViewById<View>(R.id.rlProgress).visibility)
        idleUntil {
            val next = center.watchVideoDialog
            next != null && next.isShowing && next.findViewById<View>(R.id.rlProgress).visibility != View.VISIBLE
        }
    }

    @Test
    fun watchedVideoIsCreditedAndTheNextPaysMore() {
        gems.clear() // today's first video
        val center = openGemsCenter()
        // The screen's own ads failed at opening; the video asked for now loads.
        AdStandIn.failAllLoads = false
        val start = gems.getGems()
        val count = gems.getRewardCount()
        assertEquals("10", text(row(center, GemsTaskModel.GemsWatchVideoItem::class.java), R.id.tvGems))

        val ask = openVideoOffer(center)
        assertEquals("Watch a video to get 10 coins", text(ask.window!!.decorView, R.id.content))
        watchVideo(ask, center)
        assertEquals(start + 10, gems.getGems())
        assertEquals(count + 1, gems.getRewardCount())
        assertEquals((start + 10).toString(), text(center.window.decorView, R.id.tvGems))
        // The reward dialog gives way to the watch-video dialog, which offers the next, bigger video.
        assertFalse(ask.isShowing)
        val next = center.watchVideoDialog!!
        assertTrue(next.isShowing)
        assertEquals("You got 10 coins", text(next.window!!.decorView, R.id.tvTitle))
        assertEquals("Watch a video to get 20 coins", text(next.window!!.decorView, R.id.content))
        assertEquals("20", text(row(center, GemsTaskModel.GemsWatchVideoItem::class.java), R.id.tvGems))

        watchVideo(next, center)
        assertEquals(start + 30, gems.getGems())
        assertEquals(count + 2, gems.getRewardCount())
        assertEquals("You got 20 coins", text(next.window!!.decorView, R.id.tvTitle))
        assertEquals("Watch a video to get 30 coins", text(next.window!!.decorView, R.id.content))
        assertEquals(View.GONE, next.findViewById<View>(R.id.rlProgress).visibility)
        assertEquals("30", text(row(center, GemsTaskModel.GemsWatchVideoItem::class.java), R.id.tvGems))

        // After two videos, closing the watch-video dialog offers VIP in the float dialog.
        next.findViewById<View>(R.id.ivClose).performClick()
        idle()
        assertTrue(VipDialogHelper.isDialogShowing())
        VipDialogHelper.dismissDialog()
        idle()
        assertFalse(VipDialogHelper.isDialogShowing())
    }

    @Test
    fun videoThatDoesNotLoadPaysNothing() {
        gems.clear()
        val center = openGemsCenter()
        val start = gems.getGems()
        // No unit of the slot fills: the progress goes away, nothing is paid.
        val ask = openVideoOffer(center)
        ask.findViewById<View>(R.id.ok).performClick()
        idle(8000)
        assertEquals(View.GONE, ask.findViewById<View>(R.id.rlProgress).visibility)
        assertTrue(ask.isShowing)
        assertEquals(start, gems.getGems())
        assertEquals("10", text(row(center, GemsTaskModel.GemsWatchVideoItem::class.java), R.id.tvGems))
    }

    @Test
    fun notEnoughGemsOffersAVideoOnceTwoVideosHavePaid() {
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(mapOf("coin_ad_show" to "1"))
        try {
            val notEnough = Intent(app, GemsCenterActivity::class.java)
                .putExtra(GemsCenterActivity.SOURCE, GemsCenterActivity.SOURCE_HOME)
                .putExtra(GemsCenterActivity.GEMS_NOT_ENOUGH, true)
            for ((paid, offered) in listOf(1 to false, 2 to true)) {
                PrefsUtils.putInt(GemsDataSource.KEY_REWARD_COUNT, paid)
                val controller = Robolectric.buildActivity(GemsCenterActivity::class.java, notEnough).setup()
                opened.add(controller)
                idleUntil { controller.get().rewardDialog?.isShowing == true }
                assertEquals(offered, controller.get().rewardDialog?.isShowing == true)
                close(controller)
            }
        } finally {
            FirebaseRemoteConfig.getInstance().setDefaultsAsync(emptyMap())
            RemoteConfigRepository::class.java.getDeclaredField("stringCache").apply { isAccessible = true }
                .let { (it.get(RemoteConfigRepository) as MutableMap<*, *>).clear() }
        }
    }

    companion object {
        private const val GemsDailyGiftViewModel_TASK_DAILY = viewmodel.GemsDailyGiftViewModel.TASK_DAILY
        private val KEYS: KeyPair by lazy { KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair() }
        private val OTHER_KEYS: KeyPair by lazy { KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair() }
    }
}

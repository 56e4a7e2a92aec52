package ads

import ad.slot.AdConfig
import ad.slot.AdSdk
import ad.slot.SlotCache
import ad.slot.SlotInitListener
import adconfig.ExtrasConfig
import adevents.AdEventListener
import adloader.RewardedAdListener
import adloader.SlotLoader
import ads.interstitial.InterstitialLoader
import adlistener.AdListener2
import ads.loader.AdSlotLoader
import ads.loader.NativeAdConfig
import android.app.Activity
import android.os.Bundle
import android.os.Looper
import android.widget.FrameLayout
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.ads.adapter.AdapterBase
import app.ads.adapter.AdapterConfig
import app.banner.BannerLoader
import com.magicwidget.themepack.iconchanger.allfree.R
import com.synovik.mediation.adapter.applovin.ApplovinAdapter
import com.synovik.mediation.banner.AdmBannerSize
import com.synovik.mediation.model.Slot
import jsonparser.JsonListParser
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import standin.ads.AdStandIn
import w4.AdmobAdapter
import java.time.Duration

/**
 * The mediation over the bundled default slot list: each slot loads level by level through the
 * AdMob and AppLovin adapters, reports under its slot id, and its ad can then be taken and shown;
 * ad events (and revenue) reach the event sink.
 */
@RunWith(AndroidJUnit4::class)
class MediationTest {
    private val events = mutableListOf<Pair<String, String>>()
    private val sink = object : AdEventListener {
        override fun onAdEvent(adId: String, event: String, params: Bundle?) {
            events.add(adId to event)
        }
    }

    private fun sdk(): Pair<SlotCache, AdSdk> {
        val context = ApplicationProvider.getApplicationContext<android.app.Application>()
        val adapters = mutableListOf<AdapterBase>(
            AdmobAdapter(ExtrasConfig(ExtrasConfig.Builder())),
            ApplovinAdapter(AdapterConfig(AdapterConfig.Builder()))
        )
        adapters.forEach { it.setListener(sink) }
        val builder = AdSdk.Builder().apply { this.adapters = adapters; listener = sink }
        val sdk = AdSdk(builder)
        // An app run in the same JVM may have left the backend's online slots, which take precedence.
        AdConfig.get()!!.slotCache.apply { onlineSlots = null; onlineSlotMap = null }
        val slots = context.assets.open("default_adm").use { JsonListParser.forType(Slot::class.java).parseList(it) }
        SlotInitListener(false, AdConfig.get()!!).onSlotsLoaded(slots)
        return AdConfig.get()!!.slotCache to sdk
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))

    @After
    fun reset() = AdStandIn.reset()

    @Test
    fun nativeSlotLoadsAndRenders() {
        val (cache, sdk) = sdk()
        val loader = AdSlotLoader(cache, sdk)
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        var loaded: String? = null
        loader.loadNativeAd(activity, "detailNative", object : AdListener2() {
            override fun onAdLoaded(unitId: String) { loaded = unitId }
        })
        idle()
        assertEquals("detailNative", loaded)
        assertTrue(loader.hasLoadedUnits("detailNative"))
        val ad = sdk.adapters!!.firstNotNullOf { it.getNativeAd("admob-native-default") }
        val container = FrameLayout(activity)
        val config = NativeAdConfig.NativeAdConfigBuilder(R.layout.ad_native_admob).apply {
            network = "admob"; titleId = R.id.ad_title; descId = R.id.ad_desc; iconId = R.id.ad_icon
            buttonId = R.id.ad_button; mediaViewId = R.id.media_view
        }.build()
        loader.renderNativeAd(activity, ad, container, listOf(config))
        assertEquals(1, container.childCount)
        assertTrue(events.contains("admob-native-default" to "loaded"))
    }

    @Test
    fun failedLevelFallsThroughToAppLovin() {
        val (cache, sdk) = sdk()
        AdStandIn.failNextLoads = 1
        val loader = InterstitialLoader(cache, sdk)
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        var loaded: String? = null
        loader.loadDetail(activity, object : AdListener2() {
            override fun onAdLoaded(unitId: String) { loaded = unitId }
        })
        idle()
        assertEquals("detailInterstitial", loaded)
        assertTrue(sdk.adapters!![1].isInterstitialReady("applovin-interstitial-default"))
    }

    @Test
    fun bannerAndRewardedSlots() {
        val (cache, sdk) = sdk()
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        var banner: String? = null
        val bannerLoader = BannerLoader(cache, sdk)
        bannerLoader.loadBanner(activity, cache.getSlot("bannerList")!!, AdmBannerSize.small, 1, object : AdListener2() {
            override fun onAdLoaded(unitId: String) { banner = unitId }
        })
        idle()
        assertEquals("bannerList", banner)
        assertNotNull(sdk.adapters!![0].getBannerAd("admob-banner-default"))

        var rewarded: String? = null
        var reward: String? = null
        val slotLoader = SlotLoader(cache, sdk)
        slotLoader.loadUnlockReward(activity, object : RewardedAdListener() {
            override fun onAdLoaded(ad: String) { rewarded = ad }
            override fun onAdReward(ad: String) { reward = ad }
        })
        idle()
        assertEquals("unlockReward", rewarded)
        sdk.adapters!![0].showRewarded(activity, "admob-rewarded-default")
        idle()
        assertEquals("unlockReward", reward)
        assertTrue(events.any { it.second == "ad_revenue" })
    }
}

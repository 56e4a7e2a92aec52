/*
 * Connects the generic ad adapter interface to the Google Mobile Ads SDK for interstitial, native,
 * banner, rewarded, app-open and rewarded-interstitial slots. Interstitial loading and showing run
 * here against the interstitial cache, while every other format is handed straight to its own
 * manager. All six managers are built with the same pair of request hooks, which apply test-device
 * settings and network extras to each request. setListener gives one event listener to all of
 * them, and attach initializes the SDK with the application context and reports success.
 */
package w4

import android.app.Activity
import android.content.Context
import android.text.TextUtils
import android.view.ViewGroup
import app.ads.admob.AdMobNativeProvider
import adconfig.ExtrasConfig
import rewardedads.RewardedAdManager
import com.google.android.exoplayer2.analytics.InterstitialPaidEventListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.RequestConfiguration
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.mediation.MediationExtrasReceiver
import com.google.android.gms.ads.nativead.NativeAd
import com.synovik.mediation.banner.AdmBannerSize
import app.log.Logger
import app.ads.adapter.AdapterBase
import app.ads.adapter.AdapterConfig
import app.ads.adapter.AdapterInitListener
import ads.callback.AdCallbackHolder
import adevents.AdEventListener
import adlistener.AdListener2
import app.banner.AdBanner
import ads.loader.NativeAd2
import ads.loader.NativeAdConfig
import adloader.RewardedAdListener
import ad.slot.AdmobInitCallback
import ad.slot.SlotCache
import ads.appopen.AppOpenAdManager
import ads.banner.BannerAdManager
import ads.AdCache
import ads.AdLoadCallback

class AdmobAdapter(config: AdapterConfig) : AdapterBase(config) {

    /**
     * Matches only the exact, case-sensitive names "a4g" and "admob", and an empty name returns
     * false before any comparison.
     */
    override fun isSupported(name: String): Boolean {
        if (TextUtils.isEmpty(name)) return false
        return "a4g" == name || "admob" == name
    }

    /**
     * Expects a non-null context and an AdmobInitCallback. The SDK is initialized with the
     * application context, so no Activity is kept, and success is reported at once without waiting
     * for initialization to finish.
     */
    override fun attach(context: Context?, config: AdapterConfig?, initCallback: AdapterInitListener?) {
        val appContext = context!!.applicationContext
        MobileAds.initialize(appContext)
        (initCallback as AdmobInitCallback).onSuccess("success")
    }

    /**
     * All six managers receive the same listener object, though each stores it in a field with a
     * different name.
     */
    override fun setListener(listener: AdEventListener?) {
        interstitial.callback = listener
        nativeAd.slotTracker = listener
        banner.config = listener
        rewarded.analytics = listener
        appOpen.config = listener
        rewardedInterstitial.analytics = listener
    }

    /**
     * Drops every loaded ad by emptying each manager's cache. pairCache and adCache are asserted
     * non-null, so a null cache throws here.
     */
    override fun destroy() {
        interstitial.pairCache!!.clear()
        nativeAd.adsBySlot.clear()
        banner.viewCache.clear()
        rewarded.loadedAds.clear()
        appOpen.adCache!!.clear()
        rewardedInterstitial.loadedAds.clear()
    }

    /**
     * Runs the base bookkeeping first, then ignores an empty id. A cached interstitial is reused:
     * its entry gets the new listener and onAdLoaded fires at once, with no network request.
     * Otherwise a fresh request is built, passed through both hooks and loaded with a callback
     * that wraps the caller's listener and the shared event listener.
     */
    override fun loadSlot(context: Context, slotUnitId: String, listener: AdListener2) {
        super.loadSlot(context, slotUnitId, listener)
        with(interstitial) {
            if (slotUnitId.isEmpty()) return
            Logger.log("start load admob " + slotUnitId)
            if (isLoaded(slotUnitId)){
                val cache = pairCache!![slotUnitId]
                // Only the second part of the cached pair holds the listener. If the pair or its
                // second part is missing, the slot is still reported as loaded.
                if (cache != null && cache.second != null)
                    cache.second?.listener = listener
                listener.onAdLoaded(slotUnitId)
            }else{
                val callback = AdCallbackHolder(slotUnitId, listener, this.callback)
                val builder = AdRequest.Builder()
                options?.configure(builder)
                factory?.configure(builder)
                val request = builder.build()
                InterstitialAd.load(context, slotUnitId, request, AdLoadCallback(slotUnitId, this, callback))
            }
        }
    }

    override fun isInterstitialReady(slotUnitId: String): Boolean {
        return interstitial.isLoaded(slotUnitId)
    }

    /**
     * Shows only when an ad is cached for the id and the context is an Activity, and otherwise
     * does nothing. The paid-event listener is set before show so that revenue from this
     * impression is reported, and the entry is then removed so the same ad is not shown twice.
     */
    override fun showSlot(context: Context, slotUnitId: String) {
        super.showSlot(context, slotUnitId)
        with(interstitial){
            val cache = pairCache!![slotUnitId]
            val ads = if (cache == null) null else cache.first
            if (ads != null && context is Activity) {
                ads.setOnPaidEventListener(InterstitialPaidEventListener(slotUnitId, ads, this))
                ads.show(context)
                pairCache.remove(slotUnitId)
            }
        }
    }

    override fun isNativeReady(slotUnitId: String): Boolean {
        return nativeAd.hasAd(slotUnitId)
    }

    override fun isNativeAdValid(admNativeAD: NativeAd2<*>): Boolean {
        return admNativeAD.ad is NativeAd
    }

    override fun loadNativeAd(context: Context, slotUnitId: String, listener: AdListener2) {
        nativeAd.loadAd(context, slotUnitId, listener)
    }

    override fun renderNativeAd(context: Context, admNativeAD: NativeAd2<*>, parent: ViewGroup, config: NativeAdConfig?) {
        // A null config returns without rendering anything.
        nativeAd.render(context, admNativeAD, parent, config ?: return)
    }

    override fun getNativeAd(unitId: String): NativeAd2<*>? {
        return nativeAd.takeAd(unitId)
    }

    override fun isBannerReady(slotUnitId: String): Boolean {
        return banner.hasBannerAd(slotUnitId)
    }

    override fun getBannerAd(slotUnitId: String): AdBanner<*>? {
        return banner.getBannerAd(slotUnitId)
    }

    /**
     * The parameter named banner hides the banner field, so this checks the passed object's ad
     * type. attachBanner uses this.banner to reach the field.
     */
    override fun isBannerAdView(banner: AdBanner<*>): Boolean {
        return banner.ad is AdView
    }

    override fun attachBanner(context: Context, banner: AdBanner<*>, container: ViewGroup) {
        this.banner.showBannerAd(context, banner, container)
    }

    override fun loadBanner(context: Context, slotUnitId: String, bannerSize: AdmBannerSize, listener: AdListener2) {
        banner.loadBannerAd(context, slotUnitId, bannerSize, listener)
    }

    override fun isRewardedReady(slotUnitId: String): Boolean {
        return rewarded.isAdLoaded(slotUnitId)
    }

    override fun loadRewarded(context: Context, slotUnitId: String, listener: RewardedAdListener?) {
        rewarded.loadAd(context, slotUnitId, listener)
    }

    override fun showRewarded(context: Context, slotUnitId: String) {
        rewarded.showAd(context, slotUnitId)
    }

    override fun isAppOpenReady(slotUnitId: String): Boolean {
        return appOpen.isAdLoaded(slotUnitId)
    }

    override fun loadAppOpen(context: Context, slotUnitId: String, listener: AdListener2?) {
        appOpen.loadAd(context, slotUnitId, listener)
    }

    override fun showAppOpen(context: Context, slotUnitId: String) {
        appOpen.showAd(context, slotUnitId)
    }

    /**
     * Each manager gets two hooks that run on every request it builds. The first applies
     * test-device settings from the listener value in scope. The second adds network extras and
     * asserts that value is non-null, so it throws if the value is null when a request is built.
     */
    val interstitial: AdCache = AdCache(object : AdConfig{
        override fun configure(builder: AdRequest.Builder) {
            applyTestDevices(this@AdmobAdapter, listener)
        }
    }, object :AdLoaderOptions{
        override fun configure(builder: AdRequest.Builder) {
            addExtras(this@AdmobAdapter, listener!!, builder)
        }
    })

    val nativeAd: AdMobNativeProvider = AdMobNativeProvider(object : AdConfig{
        override fun configure(builder: AdRequest.Builder) {
            applyTestDevices(this@AdmobAdapter, listener)
        }
    }, object :AdLoaderOptions{
        override fun configure(builder: AdRequest.Builder) {
            addExtras(this@AdmobAdapter, listener!!, builder)
        }
    })

    val banner: BannerAdManager = BannerAdManager(object : AdConfig{
        override fun configure(builder: AdRequest.Builder) {
            applyTestDevices(this@AdmobAdapter, listener)
        }
    }, object :AdLoaderOptions{
        override fun configure(builder: AdRequest.Builder) {
            addExtras(this@AdmobAdapter, listener!!, builder)
        }
    })

    val rewarded: RewardedAdManager = RewardedAdManager(object : AdConfig{
        override fun configure(builder: AdRequest.Builder) {
            applyTestDevices(this@AdmobAdapter, listener)
        }
    }, object :AdLoaderOptions{
        override fun configure(builder: AdRequest.Builder) {
            addExtras(this@AdmobAdapter, listener!!, builder)
        }
    })

    val appOpen: AppOpenAdManager = AppOpenAdManager(object : AdConfig{
        override fun configure(builder: AdRequest.Builder) {
            applyTestDevices(this@AdmobAdapter, listener)
        }
    }, object :AdLoaderOptions{
        override fun configure(builder: AdRequest.Builder) {
            addExtras(this@AdmobAdapter, listener!!, builder)
        }
    })

    /**
     * This uses the same manager type as rewarded but is a separate instance with its own cache,
     * so the two formats never share loaded ads.
     */
    val rewardedInterstitial: RewardedAdManager = RewardedAdManager(object : AdConfig{
        override fun configure(builder: AdRequest.Builder) {
            applyTestDevices(this@AdmobAdapter, listener)
        }
    }, object :AdLoaderOptions{
        override fun configure(builder: AdRequest.Builder) {
            addExtras(this@AdmobAdapter, listener!!, builder)
        }
    })

    companion object{
        // Does nothing unless the config is an ExtrasConfig with a non-null extras map. Each key
        // is a class, and entries whose class is not a mediation extras receiver are skipped. An
        // exception on one entry is swallowed so the remaining entries are still added.
        fun addExtras(adapter: AdmobAdapter, config: AdapterConfig?, builder: AdRequest.Builder) {
            val extrasConfig = config as? ExtrasConfig? ?: return
            val extras = extrasConfig.extras?: return

            for ((key, value) in extras) {
                try {
                    // only mediation adapter classes can take a network extras bundle
                    if (MediationExtrasReceiver::class.java.isAssignableFrom(key)) {
                        @Suppress("UNCHECKED_CAST")
                        builder.addNetworkExtrasBundle(key as Class<out MediationExtrasReceiver>, value)
                    }
                } catch (e: Exception) {
                }
            }
        }


        // Leaves the request builder untouched and sets the SDK's process-wide request
        // configuration instead. The test-device list therefore applies to all later requests of
        // every format, and only when test mode is on and ids are present.
        fun applyTestDevices(adapter: AdmobAdapter, config: AdapterConfig?) {
            if (config == null || !config.isTestMode) return
            val deviceIds = config.testDeviceIds ?: return
            val configuration = RequestConfiguration.Builder()
                .setTestDeviceIds(deviceIds)
                .build()
            MobileAds.setRequestConfiguration(configuration)
        }
    }
}

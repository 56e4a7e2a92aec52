/*
 * Acts as the app's single entry point for starting the ad mediation SDK and for loading or
 * showing banner, native, interstitial, splash and rewarded ads. Most public methods first call
 * initAndGetSdk, which builds the AdMob and AppLovin adapters once, stores the SDK, context and
 * per-format loaders in the shared AdConfig singleton, and then attaches each adapter. The lookup
 * and show methods walk a slot's units in order and, for each unit, the SDK's adapters in list
 * order. They act on the first adapter that supports the unit's source and reports that format
 * ready. Two atomic flags record whether setup and attachment have already happened.
 */
package com.talsano.shortcut.common.ad

import app.ads.adapter.AdapterBase
import app.ads.adapter.AdapterConfig
import adconfig.ExtrasConfig
import w4.AdmobAdapter
import ad.slot.AdConfig
import ad.slot.AdSdk
import ad.slot.AdThreadFactory
import ad.slot.AdmobInitCallback
import ad.slot.SlotInitListener
import analytics.EventTracker
import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import android.provider.Settings
import android.text.TextUtils
import android.view.ViewGroup
import android.widget.Toast
import attribution.SingularTracker
import app.banner.AdBanner
import app.banner.BannerLoader
import com.google.ads.mediation.facebook.FacebookAdapter
import com.google.ads.mediation.facebook.FacebookExtras
import com.talsano.shortcut.ShortCutApplication
import com.talsano.shortcut.common.utils.PrefsUtils
import com.magicwidget.themepack.iconchanger.allfree.R
import com.synovik.mediation.adapter.applovin.ApplovinAdapter
import com.synovik.mediation.banner.AdmBannerSize
import com.synovik.mediation.model.Slot
import com.synovik.mediation.model.SlotUnit
import com.singular.sdk.internal.Utils
import analytics.FacebookLoggerHolder
import ads.loader.AdSlotLoader
import ads.loader.NativeAd2
import adlistener.AdListener2
import app.log.Logger
import provider.AdProviderImpl
import adloader.RewardedAdListener
import adloader.AppOpenLoader
import adloader.SlotLoader
import ads.interstitial.InterstitialLoader
import java.io.UnsupportedEncodingException
import java.nio.charset.Charset
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

object AdManager {

    /**
     * Returns the first ready banner for the slot. For example, if unit 1 has no ready banner on
     * any adapter but unit 2 does, unit 2's ad is returned. Returns null when the SDK, banner
     * loader or slot cache is missing, the cache has no slots, the SDK is disabled, the slot is
     * absent or empty, or no unit is ready.
     */
    fun getFirstAdForSlot(slotId: String): AdBanner<*>? {
        val initAndGetSdk = initAndGetSdk()
        val bannerLoader: BannerLoader = initAndGetSdk?.bannerLoader ?: return null
        val slotCache = bannerLoader.slots
        if (slotCache == null || !slotCache.hasSlots() || bannerLoader.adSdk.isDisabled) {
            return null
        }
        val slot: Slot? = slotCache.getSlot(slotId)
        if (slot != null && !slot.slotUnits.isNullOrEmpty()) {
            val unitIterator: Iterator<*> = slot.slotUnits!!.iterator()
            while (unitIterator.hasNext()) {
                val unit: SlotUnit = unitIterator.next() as SlotUnit
                val adapterList: List<*> = bannerLoader.adSdk.adapters!!
                val adapterIterator: Iterator<*> = adapterList.iterator()
                while (adapterIterator.hasNext()) {
                    val adapterBase: AdapterBase = adapterIterator.next() as AdapterBase
                    if (adapterBase.isSupported(unit.adSource) && adapterBase.isBannerReady(unit.unitId)) {
                        return adapterBase.getBannerAd(unit.unitId)
                    }
                }
            }
        }
        return null
    }

    /**
     * Uses the same nested search as getFirstAdForSlot, but over the native-ad loader's slot
     * config and adapters. It tests isNativeReady and returns the adapter's native ad for the
     * first matching unit.
     */
    fun getFirstInterstitialAd(slotId: String): NativeAd2<*>? {
        val initAndGetSdk = initAndGetSdk()
        val adSlotLoader: AdSlotLoader = initAndGetSdk?.adSlotLoader ?: return null
        val slotCache = adSlotLoader.slotConfig
        if (slotCache == null || !slotCache.hasSlots() || adSlotLoader.sdkState.isDisabled) {
            return null
        }
        val slot = slotCache.getSlot(slotId)
        if (slot != null && !slot.slotUnits.isNullOrEmpty()) {
            val unitIterator: Iterator<*> = slot.slotUnits!!.iterator()
            while (unitIterator.hasNext()) {
                val unit = unitIterator.next() as SlotUnit
                val list = adSlotLoader.sdkState.adapters!!
                val adapterIterator = list.iterator()
                while (adapterIterator.hasNext()) {
                    val adapterBase = adapterIterator.next()
                    if (adapterBase.isSupported(unit.adSource) && adapterBase.isNativeReady(unit.unitId)) {
                        return adapterBase.getNativeAd(unit.unitId)
                    }
                }
            }
        }
        return null
    }

    /**
     * Builds and registers the SDK on the first call, attaches the adapters, and returns
     * AdConfig.get(), which may be null. Each phase has its own flag, so once both are set, later
     * calls only return AdConfig.get().
     */
    fun initAndGetSdk(): AdConfig? {
        if (!sdkInitialized.get()) {
            val list: MutableList<AdapterBase> = ArrayList()
            val builder = ExtrasConfig.Builder()
            val context = ShortCutApplication.holder.application
            var isInstall = false
            // A missing package throws NameNotFoundException and leaves isInstall false; any other
            // exception is swallowed the same way.
            synchronized(this) {
                try {
                    isInstall = context.packageManager.getPackageInfo("com.willme.topactivity", 0) != null
                } catch (e: PackageManager.NameNotFoundException) {
                    e.printStackTrace()
                } catch (e: Exception) {
                }
            }

            // With the Top Activity tool installed, this device is registered as an ad test device.
            if (isInstall) {
                // The Android ID is hashed with MD5 into uppercase hex, and test mode is turned on
                // with that hash as the only added test device. If hashing throws, the exception
                // is printed and test mode is still enabled.
                val androidId: String = Settings.Secure.getString(ShortCutApplication.holder.application.contentResolver, "android_id")
                if (!TextUtils.isEmpty(androidId)) {
                    var md5Hex = ""

                    try {
                        val digest = MessageDigest.getInstance("MD5")
                        val bytes = androidId.toByteArray(Charset.forName("UTF8"))
                        digest.update(bytes)
                        val messageDigest = digest.digest()
                        val hexString = StringBuilder()
                        for (element in messageDigest) {
                            // Masking with 255 maps the signed byte to 0..255, and values below 16
                            // get a leading zero so that every byte yields two hex digits. For
                            // example, byte -1 becomes 255, giving "ff", and byte 10 gives "0a".
                            val i: Int = 255 and element.toInt()
                            if (i < 16) {
                                hexString.append("0")
                            }
                            hexString.append(Integer.toHexString(i))
                        }
                        md5Hex = hexString.toString()
                    } catch (e: UnsupportedEncodingException) {
                        e.printStackTrace()
                    } catch (e: NoSuchAlgorithmException) {
                        e.printStackTrace()
                    }

                    val deviceId = md5Hex.uppercase()
                    builder.testMode = true
                    builder.testDevices.addAll(listOf(deviceId))
                }
            }

            // Facebook extras are keyed by the FacebookAdapter class and reach the AdMob adapter
            // through the ExtrasConfig built from this builder.
            val hashMap: HashMap<Class<*>, Bundle> = hashMapOf()
            hashMap[FacebookAdapter::class.java] = FacebookExtras().build()
            builder.extras = hashMap
            list.add(AdmobAdapter(ExtrasConfig(builder)))
            list.add(ApplovinAdapter(AdapterConfig(AdapterConfig.Builder())))
            val sdkBuilder = AdSdk.Builder()
            sdkBuilder.adapters = list
            sdkBuilder.debug = false
            // Separate AdEventHandler instances serve as the SDK listener and the adEventListener.
            // The two slot providers are fetched below, each with its own SlotInitListener flag.
            sdkBuilder.listener = AdEventHandler()
            sdkBuilder.rewardFetcher = InitConfigSlotsProvider()
            sdkBuilder.cacheFetcher = AdConfigSlotsProvider()
            sdkBuilder.adEventListener = AdEventHandler()

            val build = AdSdk(sdkBuilder)
            val adManager = AdConfig.get()

            if (adManager != null) {
                val applicationContext = ShortCutApplication.holder.application
                val adapters = build.adapters
                // An empty or null adapter list is only logged, and setup continues past this
                // check.
                if (adapters == null || adapters.size < 1) {
                    Logger.log("init failed ,Context or ADOption is null")
                }

                Logger.debugEnabled = build.debug
                adManager.sdk = build
                adManager.context = applicationContext.applicationContext
                // Loaders are created only when a context was set. Otherwise this call leaves them
                // unset, and every method that needs a loader returns early.
                if (adManager.context != null) {
                    for (adapterBase in build.adapters!!) {
                        adapterBase.setListener(build.listener)
                    }

                    val threadPoolExecutor = ThreadPoolExecutor(1, 20, 30L, TimeUnit.SECONDS, LinkedBlockingQueue<Runnable>(2048), AdThreadFactory, ThreadPoolExecutor.DiscardOldestPolicy())
                    threadPoolExecutor.allowCoreThreadTimeOut(true)

                    val adSdk = adManager.sdk
                    if (adSdk != null) {
                        val slotFetcher = adSdk.cacheFetcher
                        if (slotFetcher == null) {
                            Logger.log("fetcher is null")
                        }

                        // The cacheFetcher gets SlotInitListener(true, ...) and the rewardFetcher
                        // gets SlotInitListener(false, ...). A null fetcher is logged and skipped.
                        slotFetcher?.fetchSlotsConfig(SlotInitListener(true, adManager))
                        val rewardFetcher = adManager.sdk!!.rewardFetcher
                        if (rewardFetcher == null) {
                            Logger.log("fetcher is null")
                        }

                        rewardFetcher?.fetchSlotsConfig(SlotInitListener(false, adManager))
                    }

                    // All five loaders and the ad provider receive the same slotCache object and
                    // SDK instance, so every ad format reads the same slot configuration.
                    val slotCache = adManager.slotCache
                    adManager.interstitialLoader = InterstitialLoader(slotCache, build)
                    adManager.adSlotLoader = AdSlotLoader(slotCache, build)
                    adManager.bannerLoader = BannerLoader(slotCache, build)
                    adManager.rewardedLoader = SlotLoader(slotCache, build)
                    adManager.appOpenLoader = AppOpenLoader(slotCache, build, adManager.context!!)
                    adManager.adProvider = AdProviderImpl(slotCache, build, adManager.context!!)
                }
            }
            // The flag is set after the attempt even when AdConfig.get() returned null, so the
            // build block does not run again on later calls.
            sdkInitialized.compareAndSet(false, true)
        }

        // The flag is set only after every adapter has been given its listener and attached. Any
        // Throwable, such as from a null sdk or adapter list, is swallowed, so attachment is
        // attempted again on the next call.
        if (!listenersAttached.get()) {
            try {
                val adConfig = AdConfig.get()
                if (adConfig != null) {
                    val adapterIterator = adConfig.sdk!!.adapters!!.iterator()
                    while (adapterIterator.hasNext()) {
                        val adapterBase = adapterIterator.next()
                        adapterBase.setListener(adConfig.sdk!!.listener)
                        adapterBase.attach(adConfig.context, adapterBase.listener, AdmobInitCallback(adapterBase))
                    }
                    listenersAttached.compareAndSet(false, true)
                }
            } catch (e: Throwable) {
            }
        }
        return AdConfig.get()
    }

    /**
     * Returns null, as distinct from false, when the SDK or native-ad loader is unavailable;
     * otherwise it returns the loader's hasLoadedUnits answer for the slot.
     */
    fun isSlotReady(slotId: String): Boolean? {
        val initAndGetSdk = initAndGetSdk()
        val adSlotLoader = initAndGetSdk?.adSlotLoader ?: return null
        return adSlotLoader.hasLoadedUnits(slotId)
    }

    /**
     * Always loads the fixed "bannerList" slot, starting from nextRequiredLevel(slot, -1). A
     * missing cache, a disabled SDK or an empty slot logs the reason and reports
     * onAdFailed("bannerList"). A missing SDK or banner loader returns silently without notifying
     * the listener.
     */
    fun loadBannerAd(context: Context, admBannerSize: AdmBannerSize, adListener2: AdListener2?) {
        val initAndGetSdk = initAndGetSdk() ?: return
        val bannerLoader = initAndGetSdk.bannerLoader ?: return
        Logger.log("sdk loadBannerAd bannerList")
        val msg: String
        val slotCache = bannerLoader.slots
        if (slotCache == null || !slotCache.hasSlots() || bannerLoader.adSdk.isDisabled) {
            msg = "sdk mSlots null"
        } else {
            val slot: Slot? = slotCache.getSlot("bannerList")
            if (slot != null && !slot.slotUnits.isNullOrEmpty()) {
                bannerLoader.loadBanner(context, slot, admBannerSize, slotCache.nextRequiredLevel(slot, -1), adListener2)
                return
            }

            msg = "sdk slotUnit is null"
        }

        Logger.log(msg)
        adListener2?.onAdFailed("bannerList")
    }

    /**
     * Passes no listener to the interstitial loader's loadDetail, so the caller gets no outcome;
     * nothing happens if the loader is unavailable.
     */
    fun showSplashAd(context: Context) {
        val initAndGetSdk = initAndGetSdk()
        val interstitialLoader = initAndGetSdk?.interstitialLoader
        if (interstitialLoader != null) {
            interstitialLoader.loadDetail(context, null as AdListener2?)
        }
    }

    /**
     * Same as showSplashAd, but forwards the caller's listener to loadDetail.
     */
    fun showSplashAdWithListener(context: Context, adListener2: AdListener2?) {
        val initAndGetSdk = initAndGetSdk()
        val interstitialLoader = initAndGetSdk?.interstitialLoader
        if (interstitialLoader != null) {
            interstitialLoader.loadDetail(context, adListener2)
        }
    }

    /**
     * A null context makes the elvis return leave the method before loadNativeAd runs.
     */
    fun showInterstitialAd(context: Context?, slotId: String) {
        val initAndGetSdk = initAndGetSdk()
        val adSlotLoader = initAndGetSdk?.adSlotLoader
        if (adSlotLoader != null) {
            adSlotLoader.loadNativeAd(context ?: return, slotId, null as AdListener2?)
        }
    }

    /**
     * Same as showInterstitialAd, but passes the caller's listener through to loadNativeAd.
     */
    fun showInterstitialAdWithListener(context: Context?, slotId: String, adListener2: AdListener2?) {
        val initAndGetSdk = initAndGetSdk()
        val adSlotLoader = initAndGetSdk?.adSlotLoader
        if (adSlotLoader != null) {
            adSlotLoader.loadNativeAd(context ?: return, slotId, adListener2)
        }
    }

    /**
     * Requests an unlock reward with no listener; nothing happens when the rewarded loader is
     * unavailable.
     */
    fun showRewardAd(context: Context) {
        val initAndGetSdk = initAndGetSdk()
        val rewardedLoader = initAndGetSdk?.rewardedLoader
        if (rewardedLoader != null) {
            rewardedLoader.loadUnlockReward(context, null as RewardedAdListener?)
        }
    }

    /**
     * Same as showRewardAd, but forwards the caller's rewarded listener.
     */
    fun showRewardAdWithListener(context: Context, rewardedAdListener: RewardedAdListener?) {
        val initAndGetSdk = initAndGetSdk()
        val rewardedLoader = initAndGetSdk?.rewardedLoader
        if (rewardedLoader != null) {
            rewardedLoader.loadUnlockReward(context, rewardedAdListener)
        }
    }

    /**
     * Toast failures are swallowed, so the "rwd_overtime" event is logged even when the toast
     * cannot be shown.
     */
    fun showRewardTimeoutToast(unitId: String) {
        try {
            Toast.makeText(ShortCutApplication.holder.application, R.string.reward_timeout, Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
        }

        EventTracker.logEvent("rwd_overtime", "show")
    }

    /**
     * Puts the given ad into the container using the first adapter whose isBannerAdView accepts
     * it. Nothing happens if the slot cache is missing or empty, the ad's inner ad is null, the
     * SDK is disabled, or no adapter claims the ad.
     */
    fun showNativeAd(context: Context, ad: AdBanner<*>, container: ViewGroup) {
        val initAndGetSdk = initAndGetSdk() ?: return
        val bannerLoader = initAndGetSdk.bannerLoader ?: return
        val slotCache = bannerLoader.slots
        if (slotCache == null || !slotCache.hasSlots() || ad.ad == null || bannerLoader.adSdk.isDisabled) return

        for (adapterBase in bannerLoader.adSdk.adapters!!) {
            if (adapterBase.isBannerAdView(ad)) {
                adapterBase.attachBanner(context, ad, container)
                break
            }
        }
    }

    /**
     * Shows the first unit in the slot whose adapter supports its source and has an interstitial
     * ready, then stops. Nothing is shown and no callback is made when no unit is ready.
     */
    fun showSplashAdForSlot(context: Context, slotId: String) {
        val initAndGetSdk = initAndGetSdk() ?: return

        val interstitialLoader = initAndGetSdk.interstitialLoader ?: return
        val slotCache = interstitialLoader.slotManager
        if (slotCache == null || !slotCache.hasSlots() || interstitialLoader.adSources.isDisabled) return

        val slot = slotCache.getSlot(slotId)
        if (slot != null && !slot.slotUnits.isNullOrEmpty()) {
            for (unit in slot.slotUnits!!) {
                for (adapterBase in interstitialLoader.adSources.adapters!!) {
                    if (adapterBase.isSupported(unit.adSource) && adapterBase.isInterstitialReady(unit.unitId)) {
                        adapterBase.showSlot(context, unit.unitId)
                        return
                    }
                }
            }
        }
    }

    /**
     * Before showing, logs the "sng_rwd_show" and "fb_rwd_show" events once each, guarded by
     * stored preference flags. The Singular flag is saved even when the tracker is uninitialized
     * or throws. The Facebook flag is saved only after its logger was initialized and the event
     * was logged.
     */
    fun showRewardAdWithLogging(context: Context, slotId: String) {
        if (!PrefsUtils.getBoolean("sng_rwd_show", false)) {
            try {
                if (SingularTracker.isInitialized()) {
                    if (Utils.isEmptyOrNull("sng_rwd_show")) {
                        SingularTracker.logger.error("Event name can not be null or empty")
                    } else {
                        SingularTracker.instance.logEvent("sng_rwd_show", null)
                    }
                }
            } catch (th: RuntimeException) {
                SingularTracker.reportException(th)
                SingularTracker.logger.error("Exception", th)
            }
            PrefsUtils.putBoolean("sng_rwd_show", true)
        }

        if (FacebookLoggerHolder.isLoggerInitialized() && !PrefsUtils.getBoolean("fb_rwd_show", false)) {
            val logger = FacebookLoggerHolder.logger
            logger.logEvent("fb_rwd_show")
            PrefsUtils.putBoolean("fb_rwd_show", true)
        }

        // Then shows the first ready rewarded unit, using the same slot and adapter scan as
        // showSplashAdForSlot.
        val initAndGetSdk = initAndGetSdk() ?: return

        val rewardedLoader = initAndGetSdk.rewardedLoader ?: return
        val slotCache = rewardedLoader.slotManager
        if (slotCache == null || !slotCache.hasSlots() || rewardedLoader.configs.isDisabled) return

        val slot: Slot? = slotCache.getSlot(slotId)
        if (slot != null && !slot.slotUnits.isNullOrEmpty()) {
            for (unit in slot.slotUnits!!) {
                for (adapterBase in rewardedLoader.configs.adapters!!) {
                    if (adapterBase.isSupported(unit.adSource) && adapterBase.isRewardedReady(unit.unitId)) {
                        adapterBase.showRewarded(context, unit.unitId)
                        return
                    }
                }
            }
        }
    }

    /**
     * Guards the attach phase of initAndGetSdk; it becomes true only after every adapter was
     * attached without a throw.
     */
    private val listenersAttached = AtomicBoolean(false)
    /**
     * Guards the one-time SDK build phase of initAndGetSdk and is set after that phase whatever
     * its outcome.
     */
    private val sdkInitialized = AtomicBoolean(false)
}

/*
 * Adapts the mediation layer's ad calls to the AppLovin MAX SDK, giving each ad format
 * (interstitial, banner, rewarded, native, app-open) its own helper and forwarding most calls to
 * it unchanged. Interstitials are handled here: loadSlot checks the in-flight set and the cache
 * before creating a MaxInterstitialAd, and its InterstitialCacheListener is given the cache to
 * report into. showSlot shows a cached interstitial and then drops it from the cache. attach
 * should run first, because it configures and initializes the SDK, and setListener should come
 * before loads, because each interstitial load captures the current listener. destroy tears down
 * cached interstitials and clears the helper caches.
 */
package com.synovik.mediation.adapter.applovin

import android.app.Activity
import android.content.Context
import android.text.TextUtils
import android.view.ViewGroup
import ads.applovin.AppLovinBannerPool
import ads.applovin.cache.InterstitialCache
import ads.applovin.cache.InterstitialCacheListener
import ads.applovin.nativead.NativeAdItem
import ads.applovin.nativead.NativeAdManager
import ads.loader.NativeAd2
import ads.loader.NativeAdConfig
import adloader.RewardedAdListener
import app.ads.AppOpenAdProvider
import app.ads.adapter.AdapterBase
import app.ads.adapter.AdapterConfig
import app.ads.adapter.AdapterInitListener
import ads.callback.AdCallbackHolder
import adevents.AdEventListener
import adlistener.AdListener2
import app.ads.rewarded.RewardedAdManager
import app.banner.AdBanner
import app.log.Logger
import com.applovin.mediation.ads.MaxAdView
import com.applovin.mediation.ads.MaxInterstitialAd
import com.applovin.sdk.AppLovinMediationProvider
import com.applovin.sdk.AppLovinSdk
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.synovik.mediation.banner.AdmBannerSize

class ApplovinAdapter(cfg: AdapterConfig?) : AdapterBase(cfg) {
    /**
     * Interstitial state: cachedAds maps a unit id to a pair whose first element is shown or
     * destroyed and whose second carries the listener; loadingUnits holds the units with a load in
     * flight.
     */
    private val interstitial = InterstitialCache()

    private val banner = AppLovinBannerPool()

    private val rewarded = RewardedAdManager()

    private val nativeAd = NativeAdManager()

    private val appOpen = AppOpenAdProvider()

    override fun setListener(listener: AdEventListener?) {
        interstitial.listener = listener
        banner.adConfig = listener
        rewarded.listener = listener
        appOpen.adConfig = listener
        nativeAd.listener = listener
    }

    override fun destroy() {
        // Destroys each cached ad object before the maps are cleared, so the cleared entries are
        // not left holding live ads.
        for (pair in interstitial.cachedAds.values) {
            if (pair?.first != null) {
                pair.first!!.destroy()
            }
        }
        interstitial.cachedAds.clear()
        interstitial.loadingUnits.clear()
        banner.cache.clear()
        rewarded.cache.clear()
        appOpen.cache.clear()
    }

    override fun attach(context: Context?, config: AdapterConfig?, listener: AdapterInitListener?) {
        // The `!!` on config makes a null config throw before the SDK is touched.
        if (config!!.verboseLogging) {
            AppLovinSdk.getInstance(context).getSettings().setVerboseLogging(true)
            if (context != null) {
                // Registers this device's advertising id as a test device
                val onGaid = { gaid: String ->
                    AppLovinSdk.getInstance(context).getSettings().setTestDeviceAdvertisingIds(listOf(gaid))
                }
                // Reads the advertising id off the main thread, because AdvertisingIdClient blocks
                // and refuses main-thread calls. Any failure leaves the test device ids unset.
                Thread {
                    val gaid = try {
                        AdvertisingIdClient.getAdvertisingIdInfo(context).id
                    } catch (e: Exception) {
                        null
                    }
                    if (gaid != null) {
                        onGaid(gaid)
                    }
                }.start()
            }
        }

        // 初始化SDK
        AppLovinSdk.getInstance(context).setMediationProvider(AppLovinMediationProvider.MAX)
        // The init listener fires only from the SDK's completion callback, not when this method
        // returns.
        AppLovinSdk.initializeSdk(context) {
            listener?.onInitialized(context, config)
        }
    }

    override fun loadSlot(context: Context, slotUnitId: String, adListener: AdListener2) {
        super.loadSlot(context, slotUnitId, adListener)
        // An empty unit id returns after the base-class call without calling any listener method.
        if (slotUnitId.isEmpty()) return
        Logger.log("start load applovin $slotUnitId")
        // Three cases. A load already in flight reports onAdLoading. A cached ad has its listener
        // rebound to this caller and reports loaded at once. Otherwise a new load starts. For
        // example, two back-to-back calls for "u1": the first adds "u1" to loadingUnits, and the
        // second gets onAdLoading.
        if (interstitial.loadingUnits.contains(slotUnitId)) {
            adListener?.onAdLoading(slotUnitId)
        } else if (interstitial.isLoaded(slotUnitId)) {
            val pair = interstitial.cachedAds[slotUnitId]
            if (pair != null) {
                pair.second?.listener = adListener
            }
            adListener?.onAdLoaded(slotUnitId)
        } else {
            Logger.log(context.toString())
            // A new load starts only for an Activity context. Any other context fires no callback
            // at all.
            if (context is Activity) {
                val ad = MaxInterstitialAd(slotUnitId, context)
                // The unit is marked as loading before loadAd runs, so a repeat call for it lands
                // in the in-flight branch.
                interstitial.loadingUnits.add(slotUnitId)
                val holder = AdCallbackHolder(slotUnitId, adListener, interstitial.listener)
                ad.setListener(InterstitialCacheListener(slotUnitId, holder, interstitial, ad))
                ad.loadAd()
            }
        }
    }

    override fun getBannerAd(slotUnitId: String): AdBanner<*>? {
        return banner.getBannerAd(slotUnitId)
    }

    override fun isNativeReady(slotUnitId: String): Boolean {
        return nativeAd.hasAd(slotUnitId)
    }

    override fun isRewardedReady(slotUnitId: String): Boolean {
        return rewarded.hasCachedAd(slotUnitId)
    }

    override fun loadAppOpen(context: Context, slotUnitId: String, adListener: AdListener2?) {
        appOpen.loadAd(context, slotUnitId, adListener)
    }

    override fun isAppOpenReady(slotUnitId: String): Boolean {
        return appOpen.isAdLoaded(slotUnitId)
    }

    override fun showAppOpen(context: Context, slotUnitId: String) {
        appOpen.showAd(context, slotUnitId)
    }

    override fun loadRewarded(context: Context, slotUnitId: String, listener: RewardedAdListener?) {
        rewarded.loadAd(context, slotUnitId, listener)
    }

    override fun isBannerReady(slotUnitId: String): Boolean {
        return banner.hasBannerAd(slotUnitId)
    }

    override fun attachBanner(context: Context, adBanner: AdBanner<*>, group: ViewGroup) {
        banner.showBannerAd(context, adBanner, group)
    }

    override fun renderNativeAd(
        context: Context,
        admNativeAD: NativeAd2<*>,
        parent: ViewGroup,
        config: NativeAdConfig?
    ) {
        // A null config returns without rendering anything.
        nativeAd.render(context, admNativeAD, parent, config ?: return)
    }

    override fun getNativeAd(slotUnitId: String): NativeAd2<*>? {
        return nativeAd.takeAd(slotUnitId)
    }

    override fun isNativeAdValid(admNativeAD: NativeAd2<*>): Boolean {
        // Only NativeAdItem instances count as valid for this adapter.
        return admNativeAD is NativeAdItem
    }

    override fun isBannerAdView(adBanner: AdBanner<*>): Boolean {
        // A banner counts as this adapter's only when its wrapped view is a MaxAdView.
        return adBanner.ad is MaxAdView
    }

    override fun loadNativeAd(context: Context, slotUnitId: String, adListener: AdListener2) {
        nativeAd.loadAd(context, slotUnitId, adListener)
    }

    override fun showRewarded(context: Context, slotUnitId: String) {
        rewarded.showAd(context, slotUnitId)
    }

    override fun loadBanner(
        context: Context,
        slotUnitId: String,
        admBannerSize: AdmBannerSize,
        adListener: AdListener2
    ) {
        banner.loadBannerAd(context, slotUnitId, admBannerSize, adListener)
    }

    override fun showSlot(context: Context, slotUnitId: String) {
        super.showSlot(context, slotUnitId)
        val pair = interstitial.cachedAds[slotUnitId]
        // The ad is shown only when the cached pair holds an ad and the context is an Activity.
        // The entry is then removed, so the same cached ad is not shown twice. If the context is
        // not an Activity, the entry stays cached.
        if (pair?.first != null && context is Activity) {
            pair.first!!.showAd()
            interstitial.cachedAds.remove(slotUnitId)
        }
    }

    override fun isSupported(name: String): Boolean {
        // The name must equal "applovin" exactly; "AppLovin" returns false.
        return !TextUtils.isEmpty(name) && "applovin" == name
    }

    override fun isInterstitialReady(slotUnitId: String): Boolean {
        return interstitial.isLoaded(slotUnitId)
    }
}

/*
 * Abstract base for ad network adapters: it holds the AdapterConfig and declares, per slot unit
 * id, the operations for each ad format (interstitial, native, banner, rewarded, app-open). Most
 * formats come as a readiness check, a load that reports through a listener, and a show, render or
 * attach step, so callers can test readiness before displaying. Only config storage, initListener,
 * loadSlot and showSlot have bodies here, and those bodies only store the config or log; the
 * network work lives in subclasses.
 */
package app.ads.adapter

import adevents.AdEventListener
import adlistener.AdListener2
import adloader.RewardedAdListener
import ads.loader.NativeAd2
import ads.loader.NativeAdConfig
import android.content.Context
import android.text.TextUtils
import android.view.ViewGroup
import app.banner.AdBanner
import com.synovik.mediation.banner.AdmBannerSize
import app.log.Logger
import com.synovik.mediation.model.AdSource

abstract class AdapterBase {

    /**
     * Set by the constructor and replaced on each initListener call, so it holds whichever config
     * was passed last.
     */
    var listener: AdapterConfig?

    constructor(listener: AdapterConfig?) {
        this.listener = listener
    }

    /**
     * The base only swaps in the new config; the initListener callback is left for overrides to
     * call.
     */
    open fun initListener(context: Context, listener: AdapterConfig?, initListener: AdapterInitListener) {
        this.listener = listener
    }

    @AdSource
    abstract fun isSupported(@AdSource adSource: String): Boolean

    /**
     * An empty slotUnitId is reported at once through listener.onAdFailed with that same empty id;
     * in every case the base only logs, so loading itself comes from overrides.
     */
    open fun loadSlot(context: Context, slotUnitId: String, listener: AdListener2) {
        if (TextUtils.isEmpty(slotUnitId)) {
            listener.onAdFailed(slotUnitId)
        }
        Logger.log("call adapter's load $slotUnitId")
    }

    /**
     * The only thing the base does is log, picking the failure message when slotUnitId is empty.
     */
    open fun showSlot(context: Context, slotUnitId: String) {
        Logger.log(if (TextUtils.isEmpty(slotUnitId)) "show failed, context or slotUnitId is null" else "call adapter's show $slotUnitId")
    }

    abstract fun destroy()

    /** Starts the network SDK; initListener hears when it has started. */
    abstract fun attach(context: Context?, config: AdapterConfig?, initListener: AdapterInitListener?)

    /** Where the adapter's ad events go. */
    abstract fun setListener(listener: AdEventListener?)

    abstract fun isInterstitialReady(slotUnitId: String): Boolean

    abstract fun isNativeReady(slotUnitId: String): Boolean
    /**
     * Tells whether the given NativeAd2 still belongs to this adapter and can be rendered.
     */
    abstract fun isNativeAdValid(admNativeAD: NativeAd2<*>): Boolean
    abstract fun loadNativeAd(context: Context, slotUnitId: String, listener: AdListener2)
    /**
     * Fills parent with the native ad's views; config may be null.
     */
    abstract fun renderNativeAd(context: Context, admNativeAD: NativeAd2<*>, parent: ViewGroup, config: NativeAdConfig?)
    abstract fun getNativeAd(unitId: String): NativeAd2<*>?

    abstract fun isBannerReady(slotUnitId: String): Boolean
    /**
     * Returns null when no banner is loaded for the slot.
     */
    abstract fun getBannerAd(slotUnitId: String): AdBanner<*>?
    abstract fun isBannerAdView(banner: AdBanner<*>): Boolean
    /**
     * Places the loaded banner's view into container.
     */
    abstract fun attachBanner(context: Context, banner: AdBanner<*>, container: ViewGroup)
    abstract fun loadBanner(context: Context, slotUnitId: String, bannerSize: AdmBannerSize, listener: AdListener2)

    abstract fun isRewardedReady(slotUnitId: String): Boolean
    abstract fun loadRewarded(context: Context, slotUnitId: String, listener: RewardedAdListener?)
    abstract fun showRewarded(context: Context, slotUnitId: String)

    abstract fun isAppOpenReady(slotUnitId: String): Boolean
    abstract fun loadAppOpen(context: Context, slotUnitId: String, listener: AdListener2?)
    abstract fun showAppOpen(context: Context, slotUnitId: String)
}

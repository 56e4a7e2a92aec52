/*
 * Turns two SDK callbacks into reporting: once the AppLovin SDK is initialized it passes the
 * country code on and may open the debuggers, and when an AdMob ad reports paid revenue it
 * forwards an "ad_revenue" Bundle keyed by the ad unit id. The three untyped slots are cast back
 * on each call, so they must hold the types the invoked callback expects. For paid events, kind 5
 * means banner (id, AdView, BannerAdManager), and any other kind is read as native (id, NativeAd,
 * AdMobNativeProvider).
 */
package com.applovin.exoplayer2.a

import android.content.Context
import android.os.Bundle
import com.applovin.sdk.AppLovinSdk
import com.applovin.sdk.AppLovinSdkConfiguration
import com.google.android.gms.ads.AdValue
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.OnPaidEventListener
import com.google.android.gms.ads.nativead.NativeAd
import app.ads.admob.AdMobNativeProvider
import ads.banner.BannerAdManager
import app.ads.adapter.AdapterConfig
import app.ads.adapter.AdapterInitListener

// kind selects which of the captured callbacks this instance runs
class AdMobPaidEventListener(
    @JvmField val f1: Any?,
    @JvmField val f2: Any?,
    @JvmField val f3: Any?,
    @JvmField val kind: Int
)
    : OnPaidEventListener,
    AppLovinSdk.SdkInitializationListener {

    /**
     * Reads the slots as listener, config and context whatever the kind; a null listener only
     * skips the country code report.
     */
    override fun onSdkInitialized(configuration: AppLovinSdkConfiguration) {
        val adapterInitListener = f1 as AdapterInitListener?
        val adapterConfig = f2 as AdapterConfig
        val context = f3 as Context?

        adapterInitListener?.onCountryCode(configuration.countryCode)
        // The creative debugger is switched on before the mediation debugger is shown, and both
        // happen only when the debug flag is set.
        if (adapterConfig.debugEnabled) {
            AppLovinSdk.getInstance(context).settings.setCreativeDebuggerEnabled(true)
            AppLovinSdk.getInstance(context).showMediationDebugger()
        }
    }

    override fun onPaidEvent(value: AdValue) {
        when (kind) {
            5 -> {
                val adId = f1 as String
                val adView = f2 as AdView
                val adManager = f3 as BannerAdManager
                Bundle().apply {
                    putString("AD_PLATFORM", "AdMob")
                    putString("CURRENCY_CODE", value.currencyCode)
                    // AdValue is in micro-units, so dividing by one million gives currency units:
                    // 1_500_000 micros becomes 1.5.
                    putDouble("REVENUE", value.valueMicros / 1_000_000.0)
                    putString("UNIT_ID", adId)
                    // If responseInfo is null, the !! throws before any event is sent.
                    putString("NETWORK_NAME", adView.responseInfo!!.mediationAdapterClassName)
                    putString("AD_TYPE", "BANNER")
                }.let { bundle ->
                    adManager.config!!.onAdEvent(adId, "ad_revenue", bundle)
                }
            }
            else -> {
                val adId = f1 as String
                val nativeAd = f2 as NativeAd
                val provider = f3 as AdMobNativeProvider
                Bundle().apply {
                    putString("AD_PLATFORM", "AdMob")
                    putString("CURRENCY_CODE", value.currencyCode)
                    putDouble("REVENUE", value.valueMicros / 1_000_000.0)
                    putString("UNIT_ID", adId)
                    putString("NETWORK_NAME", nativeAd.responseInfo!!.mediationAdapterClassName)
                    putString("AD_TYPE", "NATIVE")
                }.let { bundle ->
                    provider.slotTracker!!.onAdEvent(adId, "ad_revenue", bundle)
                }
            }
        }
    }
}

/*
 * Forwards AppLovin MAX paid-revenue callbacks as an "ad_revenue" Bundle keyed by the ad unit id
 * in the first slot. Kind 11 reads the second slot as an AppLovinBannerPool and reports through
 * its adConfig, and any other kind reads it as a NativeAdManager and reports through its listener.
 * In both paths a null receiver drops the event without error, the currency is recorded as USD,
 * and the ad format's label supplies the ad type.
 */
package com.applovin.exoplayer2.a

import android.os.Bundle
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdRevenueListener
import ads.applovin.AppLovinBannerPool
import ads.applovin.nativead.NativeAdManager

// kind selects which of the captured callbacks this instance runs
class MaxBannerNativeRevenueListener(
    @JvmField val f1: Any?,
    @JvmField val f2: Any?,
    @JvmField val kind: Int
) : MaxAdRevenueListener {

    override fun onAdRevenuePaid(ad: MaxAd) {
        when (kind) {
            11 -> {
                val adId = f1 as String
                val bannerPool = f2 as AppLovinBannerPool
                Bundle().apply {
                    putString("AD_PLATFORM", "AppLovin")
                    putString("CURRENCY_CODE", "USD")
                    // MAX revenue is used as given, with no micro-unit scaling.
                    putDouble("REVENUE", ad.revenue)
                    putString("UNIT_ID", adId)
                    putString("NETWORK_NAME", ad.networkName)
                    putString("AD_TYPE", ad.format.label)
                }.let { bundle ->
                    bannerPool.adConfig?.onAdEvent(adId, "ad_revenue", bundle)
                }
            }
            else -> {
                val adId = f1 as String
                val adManager = f2 as NativeAdManager
                Bundle().apply {
                    putString("AD_PLATFORM", "AppLovin")
                    putString("CURRENCY_CODE", "USD")
                    putDouble("REVENUE", ad.revenue)
                    putString("UNIT_ID", adId)
                    putString("NETWORK_NAME", ad.networkName)
                    putString("AD_TYPE", ad.format.label)
                }.let { bundle ->
                    adManager.listener?.onAdEvent(adId, "ad_revenue", bundle)
                }
            }
        }
    }
}

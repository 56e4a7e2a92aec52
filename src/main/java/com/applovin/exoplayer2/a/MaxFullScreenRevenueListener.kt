/*
 * Forwards AppLovin MAX revenue for full-screen formats as an "ad_revenue" Bundle and chooses the
 * receiver by kind: 12 uses an AppOpenAdProvider's adConfig, 13 an InterstitialCache's listener,
 * and any other value a RewardedAdManager's listener. Each path builds the same six keys, with USD
 * as the fixed currency, the MAX network name, and the format label as ad type. The first slot
 * holds the ad unit id and the second the receiver's owner; both are cast on every callback, so a
 * kind that does not match its slots throws ClassCastException.
 */
package com.applovin.exoplayer2.a

import android.os.Bundle
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdRevenueListener
import app.ads.AppOpenAdProvider
import app.ads.rewarded.RewardedAdManager
import ads.applovin.cache.InterstitialCache

// kind selects which of the captured callbacks this instance runs
class MaxFullScreenRevenueListener(
    @JvmField val f1: Any?,
    @JvmField val f2: Any?,
    @JvmField val kind: Int
) : MaxAdRevenueListener {

    override fun onAdRevenuePaid(ad: MaxAd) {
        when (kind) {
            12 -> {
                val adId = f1 as String
                val appOpenAdProvider = f2 as AppOpenAdProvider
                Bundle().apply {
                    putString("AD_PLATFORM", "AppLovin")
                    putString("CURRENCY_CODE", "USD")
                    putDouble("REVENUE", ad.revenue)
                    putString("UNIT_ID", adId)
                    putString("NETWORK_NAME", ad.networkName)
                    putString("AD_TYPE", ad.format.label)
                }.let { bundle ->
                    appOpenAdProvider.adConfig?.onAdEvent(adId, "ad_revenue", bundle)
                }
            }
            13 -> {
                // Only this path accepts a null id. In that case the Bundle stores a null UNIT_ID,
                // and the !! below throws only when the listener is present, since a null listener
                // skips the call entirely.
                val adId = f1 as String?
                val interstitialCache = f2 as InterstitialCache
                Bundle().apply {
                    putString("AD_PLATFORM", "AppLovin")
                    putString("CURRENCY_CODE", "USD")
                    putDouble("REVENUE", ad.revenue)
                    putString("UNIT_ID", adId)
                    putString("NETWORK_NAME", ad.networkName)
                    putString("AD_TYPE", ad.format.label)
                }.let { bundle ->
                    interstitialCache.listener?.onAdEvent(adId!!, "ad_revenue", bundle)
                }
            }
            else -> {
                val adId = f1 as String
                val adManager = f2 as RewardedAdManager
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

package com.applovin.exoplayer2.a

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.applovin.exoplayer2.am
import com.applovin.exoplayer2.an
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdRevenueListener
import com.google.android.exoplayer2.MediaMetadata
import com.google.android.exoplayer2.analytics.AnalyticsCollector
import com.google.android.exoplayer2.analytics.AnalyticsListener
import com.google.android.exoplayer2.audio.AudioAttributes
import com.google.android.exoplayer2.source.MediaLoadData
import com.google.android.exoplayer2.util.ListenerSet
import com.google.android.gms.tasks.Continuation
import com.google.android.gms.tasks.Task
import com.google.firebase.messaging.FcmBroadcastProcessor
import ads.applovin.AppLovinBannerPool
import ads.applovin.nativead.NativeAdManager

// kind selects which of the captured callbacks this instance runs
class v_2(
    @JvmField val f1: Any?,
    @JvmField val f2: Any?,
    @JvmField val kind: Int
) : com.applovin.exoplayer2.l.p_2.a_2<Any>,
    ListenerSet.Event<Any>,
    Continuation<Any, Any?>,
    MaxAdRevenueListener {

    /**
     * Each branch casts f1 and f2 for its target, so a kind paired with mismatched fields fails
     * with ClassCastException. Kinds outside 0 to 8 reach the AudioAttributes target.
     */
    override fun invoke(listener: Any) {
        when (kind) {
            0 -> a_2.K(f1 as b_2.a_2, f2 as Exception, listener as b_2)
            1 -> a_2.d0(f1 as b_2.a_2, f2 as com.applovin.exoplayer2.g.a_2, listener as b_2)
            2 -> a_2.k(f1 as b_2.a_2, f2 as am, listener as b_2)
            3 -> a_2.u(f1 as b_2.a_2, f2 as an.a_2, listener as b_2)
            4 -> a_2.h0(f1 as b_2.a_2, f2 as com.applovin.exoplayer2.h.m_2, listener as b_2)
            5 -> AnalyticsCollector.S(f1 as AnalyticsListener.EventTime, f2 as String, listener as AnalyticsListener)
            6 -> AnalyticsCollector.t(f1 as AnalyticsListener.EventTime, f2 as List<*>, listener as AnalyticsListener)
            7 -> AnalyticsCollector.K(f1 as AnalyticsListener.EventTime, f2 as MediaMetadata, listener as AnalyticsListener)
            8 -> AnalyticsCollector.b0(f1 as AnalyticsListener.EventTime, f2 as MediaLoadData, listener as AnalyticsListener)
            else -> AnalyticsCollector.k0(f1 as AnalyticsListener.EventTime, f2 as AudioAttributes, listener as AnalyticsListener)
        }
    }

    /**
     * This ignores kind. f1 must be a Context and f2 an Intent, or the cast throws.
     */
    override fun then(task: Task<Any>): Any? =
        FcmBroadcastProcessor.d(f1 as Context, f2 as Intent, task)

    /**
     * Kind 11 logs banner pool revenue and every other kind takes the native branch.
     */
    override fun onAdRevenuePaid(ad: MaxAd) {
        when (kind) {
            11 -> {
                val adId = f1 as String
                // adConfig must be set before revenue arrives, because the !! in the logging call
                // throws otherwise and the event is lost.
                val bannerPool = f2 as AppLovinBannerPool
                Bundle().apply {
                    putString("AD_PLATFORM", "AppLovin")
                    // MaxAd revenue is stored as reported, without the micros scaling used for
                    // AdMob values, and is always tagged USD.
                    putString("CURRENCY_CODE", "USD")
                    putDouble("REVENUE", ad.revenue)
                    putString("UNIT_ID", adId)
                    putString("NETWORK_NAME", ad.networkName)
                    // The label comes from the ad's own format, so this code serves any MAX format
                    // without a fixed type string.
                    putString("AD_TYPE", ad.format.label)
                }.let { bundle ->
                    bannerPool.adConfig!!.logEvent(adId, "ad_revenue", bundle)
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
                }
                // no event listener is available for this ad, so reporting always fails here
                throw NullPointerException()
            }
        }
    }
}

package com.applovin.exoplayer2.a

import android.os.Bundle
import com.applovin.exoplayer2.ac
import com.applovin.exoplayer2.an
import com.applovin.exoplayer2.c.e_2
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdRevenueListener
import com.facebook.appevents.codeless.CodelessManager
import com.facebook.appevents.codeless.ViewIndexingTrigger
import com.facebook.internal.FetchedAppSettings
import com.google.android.datatransport.runtime.TransportContext
import com.google.android.datatransport.runtime.scheduling.jobscheduling.Uploader
import com.google.android.datatransport.runtime.synchronization.SynchronizationGuard
import com.google.android.exoplayer2.MediaMetadata
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.PlaybackParameters
import com.google.android.exoplayer2.analytics.AnalyticsCollector
import com.google.android.exoplayer2.analytics.AnalyticsListener
import com.google.android.exoplayer2.source.MediaLoadData
import com.google.android.exoplayer2.util.ListenerSet
import com.google.android.gms.tasks.Continuation
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.remoteconfig.internal.ConfigFetchHandler
import app.login2.LoginManager2
import app.ads.AppOpenAdProvider
import app.ads.rewarded.RewardedAdManager
import ads.applovin.cache.InterstitialCache
import auth.SignInCallback
import java.util.Date

// kind selects which of the captured callbacks this instance runs
class x_2(
    @JvmField val f1: Any?,
    @JvmField val f2: Any?,
    @JvmField val kind: Int
) : com.applovin.exoplayer2.l.p_2.b_2<Any>,
    com.applovin.exoplayer2.l.p_2.a_2<Any>,
    ViewIndexingTrigger.OnShakeListener,
    ListenerSet.Event<Any>,
    Continuation<Any, Any?>,
    MaxAdRevenueListener,
    SynchronizationGuard.CriticalSection<Any?>,
    OnCompleteListener<Any> {

    /**
     * This two-argument form ignores kind and always forwards to a_2.M. It works only when f1 is
     * an a_2 and f2 an an.
     */
    override fun invoke(listener: Any, flags: com.applovin.exoplayer2.l.m_2) {
        a_2.M(
            f1 as a_2,
            f2 as an,
            listener as b_2,
            flags)
    }

    /**
     * Kinds 1, 2 and 5 to 8 pick their own targets. Any other kind, including 0, 3 and 4, reaches
     * the MediaLoadData target.
     */
    override fun invoke(listener: Any) {
        when (kind) {
            1 -> a_2.V(f1 as b_2.a_2, f2 as ac, listener as b_2)
            2 -> a_2.R(f1 as b_2.a_2, f2 as e_2, listener as b_2)
            5 -> AnalyticsCollector.U(f1 as AnalyticsListener.EventTime, f2 as PlaybackException, listener as AnalyticsListener)
            6 -> AnalyticsCollector.r(f1 as AnalyticsListener.EventTime, f2 as PlaybackParameters, listener as AnalyticsListener)
            7 -> AnalyticsCollector.g(f1 as AnalyticsListener.EventTime, f2 as Exception, listener as AnalyticsListener)
            8 -> AnalyticsCollector.R(f1 as AnalyticsListener.EventTime, f2 as MediaMetadata, listener as AnalyticsListener)
            else -> AnalyticsCollector.i0(f1 as AnalyticsListener.EventTime, f2 as MediaLoadData, listener as AnalyticsListener)
        }
    }

    /**
     * execute, then and onShake all ignore kind, and each expects its own fixed pair of types in
     * f1 and f2.
     */
    override fun execute(): Any? =
        Uploader.b(f1 as Uploader, f2 as TransportContext)

    override fun then(task: Task<Any>): Any? =
        ConfigFetchHandler.c(f1 as ConfigFetchHandler, f2 as Date, task)

    override fun onShake() {
        CodelessManager.b(f1 as FetchedAppSettings, f2 as String)
    }

    /**
     * Kind 12 is app-open, kind 13 is the interstitial cache, and any other kind is rewarded.
     */
    override fun onAdRevenuePaid(ad: MaxAd) {
        when (kind) {
            12 -> {
                val adId = f1 as String
                // adConfig must already be set, since the !! below throws and drops the revenue
                // event.
                val appOpenAdProvider = f2 as AppOpenAdProvider
                Bundle().apply {
                    putString("AD_PLATFORM", "AppLovin")
                    putString("CURRENCY_CODE", "USD")
                    // Revenue is stored unscaled and is always tagged USD, matching the other MAX
                    // branches.
                    putDouble("REVENUE", ad.revenue)
                    putString("UNIT_ID", adId)
                    putString("NETWORK_NAME", ad.networkName)
                    putString("AD_TYPE", ad.format.label)
                }.let { bundle ->
                    appOpenAdProvider.adConfig!!.logEvent(adId, "ad_revenue", bundle)
                }
            }
            13 -> {
                // adId may be null and is stored as-is under UNIT_ID. The !! at the logEvent call
                // then throws, so a null id is never logged.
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
                    interstitialCache.listener!!.logEvent(adId!!, "ad_revenue", bundle)
                }
            }
            else -> {
                val adId = f1 as String
                // adManager.listener must be set before revenue arrives, or the !! below throws.
                val adManager = f2 as RewardedAdManager
                Bundle().apply {
                    putString("AD_PLATFORM", "AppLovin")
                    putString("CURRENCY_CODE", "USD")
                    putDouble("REVENUE", ad.revenue)
                    putString("UNIT_ID", adId)
                    putString("NETWORK_NAME", ad.networkName)
                    putString("AD_TYPE", ad.format.label)
                }.let { bundle ->
                    adManager.listener!!.logEvent(adId, "ad_revenue", bundle)
                }
            }
        }
    }

    /**
     * The callback hears the result first, and signOut2 then runs whether the task succeeded,
     * failed or was cancelled.
     */
    override fun onComplete(task: Task<Any>) {
        val listener = f1 as SignInCallback
        val loginManager = f2 as LoginManager2
        // isSuccessful is false for both failed and cancelled tasks, so the callback cannot tell
        // them apart.
        listener.invoke(task.isSuccessful)
        loginManager.signOut2()
    }
}

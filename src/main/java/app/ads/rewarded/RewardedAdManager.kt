/*
 * Loads and shows AppLovin MAX rewarded ads, keeping loaded ads in a per-slot list. When loadAd
 * gets an Activity and the slot has nothing cached, it creates a MaxRewardedAd, wraps the caller's
 * listener and the manager-wide listener in an AdEventReporter, and attaches a
 * RewardedAdLoadingListener that pushes the ad into the cache when it loads. When the slot is
 * already cached, the slot's last reporter is pointed at the new caller and onAdLoaded fires
 * straight away. showAd takes ads from the front of the list.
 */
package app.ads.rewarded

import adloader.AdEventReporter
import adloader.AdLoader
import adloader.RewardedAdListener
import com.applovin.exoplayer2.a.MaxFullScreenRevenueListener
import adevents.AdEventListener
import android.app.Activity
import android.content.Context
import app.log.Logger
import com.applovin.mediation.ads.MaxRewardedAd
import java.lang.ref.WeakReference
import java.util.concurrent.ConcurrentHashMap

internal class RewardedAdManager : AdLoader {

    var listener: AdEventListener? = null

    /**
     * Slot id to loaded ads in load order; index 0 is the next one shown.
     */
    val cache = ConcurrentHashMap<String, MutableList<MaxRewardedAd>>()
    /** Latest reporter per slot, held weakly; on a cache hit its delegate is switched to the new listener. */
    private val lastAdBySlot = ConcurrentHashMap<String, WeakReference<AdEventReporter>>()

    /**
     * With no cached ad and a context that is not an Activity, nothing is loaded and the listener
     * is never called.
     */
    override fun loadAd(context: Context, slotUnitId: String, listener: RewardedAdListener?) {
        if (hasCachedAd(slotUnitId)) {
            lastAdBySlot[slotUnitId]?.get()?.listener = listener
            listener?.onAdLoaded(slotUnitId)
        } else if (context is Activity) {
            val ad = MaxRewardedAd.getInstance(slotUnitId, context)
            val reporter = AdEventReporter(slotUnitId, listener, this.listener)
            ad.setListener(RewardedAdLoadingListener(slotUnitId, reporter, this, ad))
            ad.loadAd()
            lastAdBySlot[slotUnitId] = WeakReference(reporter)
        }
    }

    /**
     * getOrPut leaves an empty list behind for every slot it is asked about, so a lookup also adds
     * the key.
     */
    override fun hasCachedAd(slotUnitId: String) = cache.getOrPut(slotUnitId) { mutableListOf() }.isNotEmpty().also { Logger.log("applovin contains $slotUnitId ? $it") }

    /**
     * Shows the oldest ad and drops it, e.g. [a, b] shows a and leaves [b]; a missing or empty
     * list does nothing.
     */
    override fun showAd(activity: Context, slotUnitId: String) {
        cache[slotUnitId]?.takeIf { it.size > 0 }?.let {
            it[0].also { Logger.log("applovin show $slotUnitId ${it.isReady}") }.showAd()
            it.remove(it[0])
        }
    }

    private class RewardedAdLoadingListener(
        private val slotUnitId: String,
        delegate: AdEventReporter,
        private val manager: RewardedAdManager,
        private val ad: MaxRewardedAd
    ) : app.ads.rewarded.RewardedAdListener(slotUnitId, delegate) {

        /**
         * The base class runs this hook before the delegate's onAdLoaded, so the ad is already
         * cached when callers hear it loaded.
         */
        override fun onAdLoaded(unitId: String) {
            manager.cache.getOrPut(slotUnitId) { mutableListOf() }.also { ad.setRevenueListener(MaxFullScreenRevenueListener(slotUnitId, manager, 14)) }.add(ad)
            Logger.log("applovin put $slotUnitId into cache ")
        }
    }
}

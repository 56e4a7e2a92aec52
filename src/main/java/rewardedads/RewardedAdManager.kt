/*
 * When loadAd finds an ad already cached, it serves that ad; otherwise it starts a new request.
 * The load callback stores the ad, with the AdEventReporter built for that request, in loadedAds
 * under the unit id. showAd removes the entry before showing, so each ad shows at most once and
 * the next loadAd starts a new request. The reporter created at load time carries every later
 * event: shown, clicked, closed and reward. A cache hit only swaps the caller listener inside that
 * reporter.
 */
package rewardedads

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.util.Pair
import adevents.AdEventListener
import adloader.AdEventReporter
import adloader.RewardedAdListener
import app.log.Logger
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.OnPaidEventListener
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import w4.AdConfig
import w4.AdLoaderOptions
import java.util.concurrent.ConcurrentHashMap

/**
 * AdMob rewarded ads: loads one ad per unit id, keeps it until shown, shows it once. Events go to
 * the caller's listener and to [analytics] through an AdEventReporter.
 */
class RewardedAdManager(
    private val requestCustomizer: AdConfig?,
    private val extraRequestCustomizer: AdLoaderOptions?
) {
    /**
     * A reporter receives this value when it is built, so assigning a new value later does not
     * reach reporters already made. The paid-event lambda in showAd reads the value at event time.
     */
    var analytics: AdEventListener? = null

    /**
     * An entry exists from a successful load until showAd takes it. If a unit is loaded twice
     * before either load finishes, both requests run, and the ad stored later replaces the earlier
     * one.
     */
    val loadedAds = ConcurrentHashMap<String, Pair<RewardedAd, AdEventReporter>>()

    fun isAdLoaded(slotUnitId: String): Boolean = loadedAds[slotUnitId] != null

    fun loadAd(context: Context, slotUnitId: String, listener: RewardedAdListener?) {
        Logger.log("start load admob rewarded $slotUnitId")
        if (slotUnitId.isEmpty()) {
            listener?.onAdFailed(slotUnitId)
            return
        }
        // On a cache hit, the new listener replaces the old one in the stored reporter, so later
        // shown, closed and reward events go to this caller. onAdLoaded is called before loadAd
        // returns.
        val cached = loadedAds[slotUnitId]
        if (cached != null) {
            cached.second.listener = listener
            listener?.onAdLoaded(slotUnitId)
            return
        }
        val reporter = AdEventReporter(slotUnitId, listener, analytics)
        val builder = AdRequest.Builder()
        // The extra customizer runs first, so requestCustomizer's settings are applied last.
        extraRequestCustomizer?.configure(builder)
        requestCustomizer?.configure(builder)
        RewardedAd.load(context, slotUnitId, builder.build(), object : RewardedAdLoadCallback() {
            override fun onAdLoaded(ad: RewardedAd) {
                ad.fullScreenContentCallback = object : FullScreenContentCallback() {
                    override fun onAdShowedFullScreenContent() {
                        reporter.onAdShown(slotUnitId)
                    }

                    override fun onAdDismissedFullScreenContent() {
                        reporter.onAdClosed(slotUnitId)
                    }

                    override fun onAdClicked() {
                        reporter.onAdClicked(slotUnitId)
                    }

                    // Told as a close: once loaded, only shown, clicked, closed and reward reach the
                    // caller.
                    override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                        reporter.onAdClosed(slotUnitId)
                    }
                }
                // The ad is stored before loaded is reported, so a listener that calls showAd from
                // onAdLoaded finds it.
                loadedAds[slotUnitId] = Pair(ad, reporter)
                reporter.onAdLoaded(slotUnitId)
            }

            override fun onAdFailedToLoad(error: LoadAdError) {
                reporter.onAdFailed(slotUnitId)
            }
        })
    }

    /** Shows the unit's ad once, from an Activity; does nothing when none is loaded. */
    fun showAd(context: Context, slotUnitId: String) {
        val cached = loadedAds[slotUnitId] ?: return
        // With a non-Activity context the ad stays cached.
        if (context !is Activity) return
        val ad = cached.first
        ad.onPaidEventListener = OnPaidEventListener { value ->
            val bundle = Bundle().apply {
                putString("AD_PLATFORM", "AdMob")
                putString("CURRENCY_CODE", value.currencyCode)
                // valueMicros is in millionths of the currency, so 1_500_000 becomes 1.5.
                putDouble("REVENUE", value.valueMicros / 1_000_000.0)
                putString("UNIT_ID", slotUnitId)
                ad.responseInfo?.mediationAdapterClassName?.let { putString("NETWORK_NAME", it) }
                putString("AD_TYPE", "REWARDED")
            }
            analytics?.onAdEvent(slotUnitId, "ad_revenue", bundle)
        }
        // Removed before show, so a second showAd for this unit returns at once and isAdLoaded
        // becomes false.
        loadedAds.remove(slotUnitId)
        // The lambda is the earned-reward callback. It reports the reward separately from the
        // close, which the full-screen callback reports.
        ad.show(context) { cached.second.onAdReward(slotUnitId) }
    }
}

/*
 * Shows a native ad inside a FrameLayout supplied by the caller and asks observers to refresh it
 * every 30 seconds. loadNativeAd requests a slot through AdManager with adListener. When the slot
 * is ready, onAdLoaded passes its ad to onNativeAdLoaded, which renders the ad and starts the
 * timer that feeds timeToRefresh. The container is held only weakly between the request and its
 * callbacks. The current ad is destroyed before each replacement, in hideNativeAd and when the
 * ViewModel is cleared.
 */
package com.talsano.shortcut.common.viewmodel

import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.widget.AppCompatButton
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import ads.loader.NativeAd2
import ads.loader.NativeAdConfig
import com.talsano.shortcut.common.ad.AdManager
import com.talsano.shortcut.common.ad.WeakAdListener
import com.talsano.shortcut.common.subscribe.isSubscribed
import com.talsano.shortcut.common.utils.ActivityStack
import com.magicwidget.themepack.iconchanger.allfree.R
import adlistener.AdListener2
import java.lang.ref.WeakReference
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class AutoRefreshBannerNativeAdViewModel : ViewModel() {

    /**
     * The ad currently rendered; destroy() releases it but leaves this field set.
     */
    private var mADMNativeAD: NativeAd2<*>? = null
    /**
     * Held weakly so the ViewModel does not keep the view alive; the listener callbacks do nothing
     * once the view has been collected.
     */
    private var mAdContainerRef: WeakReference<FrameLayout>? = null
    /**
     * 30 seconds in milliseconds (30_000), the delay before timeToRefresh fires.
     */
    private val internalRefreshMills = TimeUnit.SECONDS.toMillis(30)
    private var mRefreshAdJob: Job? = null
    private val _timeToRefresh = MutableLiveData<Boolean>()
    val timeToRefresh: LiveData<Boolean> = _timeToRefresh

    /**
     * Empties the container and destroys the previous ad before storing the new one. If ad is
     * null, mADMNativeAD becomes null, the container stays empty, its visibility is unchanged and
     * no timer starts.
     */
    private fun onNativeAdLoaded(ad: NativeAd2<*>?, adContainer: FrameLayout) {
        adContainer.removeAllViews()
        destroy()
        mADMNativeAD = ad
        ad?.run {
            // One config per network name, both using the same layout and view ids, passed
            // together to renderNativeAd.
            val admobBannerNativeConfig = NativeAdConfig(NativeAdConfig.NativeAdConfigBuilder(R.layout.ad_native_banner_admob).apply {
                network = "admob"
                buttonId = R.id.ad_button
                iconId = R.id.ad_icon
                titleId = R.id.ad_title
                descId = R.id.ad_desc
            })

            val applovinBannerNativeConfig = NativeAdConfig(NativeAdConfig.NativeAdConfigBuilder(R.layout.ad_native_banner_admob).apply {
                network = "applovin"
                buttonId = R.id.ad_button
                iconId = R.id.ad_icon
                titleId = R.id.ad_title
                descId = R.id.ad_desc
            })

            val nativeAdConfigs = mutableListOf<NativeAdConfig>().apply {
                add(admobBannerNativeConfig)
                add(applovinBannerNativeConfig)

            }

            AdManager.initAndGetSdk()?.adSlotLoader?.renderNativeAd(
                adContainer.context,
                ad,
                adContainer,
                nativeAdConfigs
            )

            // If the button is missing or is not an AppCompatButton, the cast throws and the
            // exception is swallowed, so the label stays as rendered.
            try {
                adContainer.findViewById<View>(R.id.ad_button).apply {
                    (this as AppCompatButton).text = "GO"
                }
            } catch (ignore: Exception) {
            }

            adContainer.visibility = View.VISIBLE

            // Cancelling any pending timer keeps at most one refresh outstanding when ads load
            // back to back.
            mRefreshAdJob?.run {
                if (isActive) {
                    cancel()
                }
            }
            // Ask observers to reload the ad once the refresh interval has passed
            mRefreshAdJob = viewModelScope.launch {
                delay(internalRefreshMills)
                _timeToRefresh.value = true
            }
        }
    }

    private fun destroy() {
        mADMNativeAD?.destroy()
    }

    private fun preCacheNativeAd(slotId: String) {
        ActivityStack.getTopActivity()?.run {
            AdManager.showInterstitialAd(this, slotId)
        }
    }

    fun hideNativeAd(adContainer: FrameLayout) {
        adContainer.removeAllViews()
        destroy()
        adContainer.visibility = View.GONE
    }

    /**
     * Subscribers get the container emptied, the ad released and the container hidden. Otherwise a
     * request needs a top activity; with none, nothing is requested and the earlier container
     * reference is kept.
     */
    fun loadNativeAd(slotId: String, adContainer: FrameLayout) {
        if (isSubscribed()) {
            hideNativeAd(adContainer)
            return
        }
        ActivityStack.getTopActivity()?.run {
            mAdContainerRef = WeakReference(adContainer)
            AdManager.showInterstitialAdWithListener(this, slotId, WeakAdListener(adListener))
        }
    }

    private val maxRetryCount = 3
    private val retryCount = AtomicInteger(0)

    /**
     * One listener is shared by every request, and each callback re-reads the weak container.
     */
    private val adListener = object : AdListener2() {
        // Closing the shown ad starts a new request for the same unit.
        override fun onAdClosed(unitId: String) {
            mAdContainerRef?.get()?.run {
                loadNativeAd(unitId, this)
            }
        }

        override fun onAdFailed(unitId: String) {
            mAdContainerRef?.get()?.run {
                // getAndIncrement returns 0, 1 and 2 on the first three failures, giving three
                // retries; the fourth failure sees 3 and hides the container. The counter is
                // shared by all requests of this ViewModel.
                if (retryCount.getAndIncrement() < maxRetryCount) {
                    loadNativeAd(unitId, this)
                } else {
                    visibility = View.GONE
                }
            }
        }

        override fun onAdLoaded(unitId: String) {
            mAdContainerRef?.get()?.run {
                // A callback for a slot that is not reported ready is ignored. After rendering,
                // the same slot is requested again through preCacheNativeAd.
                if (AdManager.isSlotReady(unitId) == true) {
                    val ad: NativeAd2<*>? = AdManager.getFirstInterstitialAd(unitId)
                    onNativeAdLoaded(ad, this)
                    preCacheNativeAd(unitId)
                }
            }
        }
    }

    /**
     * Cancels the refresh timer and drops the job before releasing the current ad.
     */
    override fun onCleared() {
        mRefreshAdJob?.run {
            if (isActive) {
                cancel()
            }
        }
        mRefreshAdJob = null
        destroy()
        super.onCleared()
    }
}

/*
 * Shows a native ad inside a FrameLayout supplied by the caller, without automatic refresh.
 * loadNativeAd requests a slot through AdManager with adListener. That listener retries on failure
 * and reloads after the ad is closed. Once the slot is ready, it passes the slot's ad to
 * onNativeAdLoaded for rendering. The container is held weakly between the request and its
 * callbacks, and the current ad is destroyed before each replacement and when the ViewModel is
 * cleared.
 */
package com.talsano.shortcut.common.viewmodel

import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.widget.AppCompatButton
import androidx.lifecycle.ViewModel
import ads.loader.NativeAd2
import ads.loader.NativeAdConfig
import com.talsano.shortcut.common.ad.AdManager
import com.talsano.shortcut.common.ad.WeakAdListener
import com.talsano.shortcut.common.subscribe.isSubscribed
import com.talsano.shortcut.common.utils.ActivityStack
import com.magicwidget.themepack.iconchanger.allfree.R
import adlistener.AdListener2
import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicInteger

class BannerNativeAdViewModel : ViewModel() {

    /**
     * The ad currently rendered; destroy() releases it but leaves this field set.
     */
    private var mADMNativeAD: NativeAd2<*>? = null
    private var mAdContainerRef: WeakReference<FrameLayout>? = null

    /**
     * Empties the container and destroys the previous ad before storing the new one; with a null
     * ad the container stays empty and its visibility is unchanged.
     */
    private fun onNativeAdLoaded(ad: NativeAd2<*>?, adContainer: FrameLayout) {
        adContainer.removeAllViews()
        destroy()
        mADMNativeAD = ad
        ad?.run {
            // Each builder is built into a config for one network name; both share the same layout
            // and view ids.
            val admobBannerNativeConfig = NativeAdConfig.NativeAdConfigBuilder(R.layout.ad_native_banner_admob).apply {
                network = "admob"
                buttonId = R.id.ad_button
                iconId = R.id.ad_icon
                titleId = R.id.ad_title
                descId = R.id.ad_desc
            }.build()

            val applovinBannerNativeConfig = NativeAdConfig.NativeAdConfigBuilder(R.layout.ad_native_banner_admob).apply {
                network = "applovin"
                buttonId = R.id.ad_button
                iconId = R.id.ad_icon
                titleId = R.id.ad_title
                descId = R.id.ad_desc
            }.build()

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

            // Relabels the call-to-action button; any exception from a missing or differently
            // typed button is swallowed.
            try {
                adContainer.findViewById<View>(R.id.ad_button).apply {
                    (this as AppCompatButton).text = "GO"
                }
            } catch (ignore: Exception) {
            }

            adContainer.visibility = View.VISIBLE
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

    /**
     * Removes the rendered views, releases the ad and collapses the container.
     */
    fun hideNativeAd(adContainer: FrameLayout) {
        adContainer.removeAllViews()
        destroy()
        adContainer.visibility = View.GONE
    }

    /**
     * Subscribers only get the container collapsed, with its views and ad left in place. Without a
     * top activity, no request is made.
     */
    fun loadNativeAd(slotId: String, adContainer: FrameLayout) {
        if (isSubscribed()) {
            adContainer.visibility = View.GONE
            return
        }
        ActivityStack.getTopActivity()?.run {
            mAdContainerRef = WeakReference(adContainer)
            AdManager.showInterstitialAdWithListener(this, slotId, WeakAdListener(adListener))
        }
    }

    /**
     * Failure counter shared by every request of this ViewModel: failures one to three retry, and
     * the fourth collapses the container.
     */
    private val maxRetryCount = 3
    private val retryCount = AtomicInteger(0)

    private val adListener = object : AdListener2() {
        override fun onAdClosed(unitId: String) {
            mAdContainerRef?.get()?.run {
                loadNativeAd(unitId, this)
            }
        }

        override fun onAdFailed(unitId: String) {
            mAdContainerRef?.get()?.run {
                if (retryCount.getAndIncrement() < maxRetryCount) {
                    loadNativeAd(unitId, this)
                } else {
                    visibility = View.GONE
                }
            }
        }

        // Ignores the callback unless the slot reports ready. It then renders the slot's first ad
        // and requests the slot again.
        override fun onAdLoaded(unitId: String) {
            mAdContainerRef?.get()?.run {
                if (AdManager.isSlotReady(unitId) == true) {
                    val ad: NativeAd2<*>? = AdManager.getFirstInterstitialAd(unitId)
                    onNativeAdLoaded(ad, this)
                    preCacheNativeAd(unitId)
                }
            }
        }
    }

    /**
     * Releases the current ad when the ViewModel is cleared.
     */
    override fun onCleared() {
        destroy()
        super.onCleared()
    }
}

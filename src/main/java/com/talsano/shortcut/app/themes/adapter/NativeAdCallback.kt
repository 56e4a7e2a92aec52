/*
 * Handles the result of a native ad load for one list item. On success it drops the binder's
 * previous ad, animator and child views, then renders the fetched ad into the container with one
 * layout per ad network. It then restyles the call-to-action button and shows the container. If
 * the load fails, or no ad is returned, it asks the binder to hide the container. The binder holds
 * the current ad and animator, so this callback reads and replaces them there.
 */
package com.talsano.shortcut.app.themes.adapter

import android.animation.ObjectAnimator
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import androidx.appcompat.widget.AppCompatButton

import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.talsano.shortcut.common.ad.AdManager
import com.talsano.shortcut.common.utils.AdUtils
import com.talsano.shortcut.common.utils.SystemUtils
import com.magicwidget.themepack.iconchanger.allfree.R

import ads.loader.NativeAdConfig

import adlistener.AdListener2

internal class NativeAdCallback(
    private val adapter: ThemesAdapter.NativeAdItemBinder,
    private val adContainer: FrameLayout,
    private val holder: BaseViewHolder,
) : AdListener2() {
    /**
     * Clearing the old animator, ad and child views first means a reload into the same container
     * starts from an empty FrameLayout instead of stacking a second ad.
     */
    override fun onAdLoaded(adSlotId: String) {
        adapter.cancelAnimator()
        adapter.nativeAd?.destroy()
        adContainer.removeAllViews()
        // A null result means no ad is ready for this slot even though a load was reported, and it
        // is handled by hiding the view below.
        val nativeAd = AdManager.getFirstInterstitialAd(adSlotId)

        if (nativeAd != null) {
            adapter.nativeAd = nativeAd
            // Both configs use the same view ids, so the later ad_button and flAdButton lookups
            // are written once for either network's layout.
            val admobNativeAdConfig =
                NativeAdConfig(
                    NativeAdConfig.NativeAdConfigBuilder(R.layout.ad_native_admob).apply {
                        network = "admob"
                        mediaViewId = R.id.media_view
                        buttonId = R.id.ad_button
                        iconId = R.id.ad_icon
                        titleId = R.id.ad_title
                        descId = R.id.ad_desc
                    },
                )
            val applovinNativeAdConfig =
                NativeAdConfig(
                    NativeAdConfig.NativeAdConfigBuilder(R.layout.ad_native_applovin).apply {
                        network = "applovin"
                        mediaViewId = R.id.media_view
                        buttonId = R.id.ad_button
                        iconId = R.id.ad_icon
                        titleId = R.id.ad_title
                        descId = R.id.ad_desc
                    },
                )
            // The renderer gets both configs in the order admob, then applovin, and each config's
            // network field names the network it serves.
            val adNativeConfigList =
                mutableListOf<NativeAdConfig>().apply {
                    add(admobNativeAdConfig)
                    add(applovinNativeAdConfig)
                }
            AdManager.initAndGetSdk()?.adSlotLoader?.renderNativeAd(
                adContainer.context,
                nativeAd,
                adContainer,
                adNativeConfigList,
            )
            val adBtn =
                adContainer.findViewById<AppCompatButton>(R.id.ad_button).apply {
                    text = "GO"
                }
            val layoutParams = adBtn.layoutParams
            // Ads that AdUtils reports as not Meta or Facebook get a full-width button with a
            // pulse animation on flAdButton. The animator is stored on the binder so the next load
            // can cancel it. Other ads get a fixed 163dp button with no animation.
            if (adapter.nativeAd != null && AdUtils.isNotMetaOrFacebookAd(adapter.nativeAd!!)) {
                layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
                adContainer.findViewById<FrameLayout>(R.id.flAdButton).let {
                    val scaleXAnimator = AdUtils.createPulseAnimator(it)
                    adapter.animator = scaleXAnimator as ObjectAnimator
                    scaleXAnimator.start()
                }
            } else {
                layoutParams.width = SystemUtils.dpToPx(163).toInt()
            }
            adBtn.layoutParams = layoutParams
            with(adContainer) {
                // The padding is 7dp on each side and 20dp at the bottom, and it is applied only
                // on the path that shows an ad.
                setPadding(SystemUtils.dpToPx(7), 0, SystemUtils.dpToPx(7), SystemUtils.dpToPx(20))
                visibility = View.VISIBLE
            }
        } else {
            adapter.hideAdView(adContainer, holder)
        }
        // This runs on both branches, so every reported load also asks AdManager to show the
        // detailNative interstitial.
        AdManager.showInterstitialAd(adContainer.context, "detailNative")
    }

    /**
     * A failed load only hides the container, and the previous ad and animator are left as they
     * are.
     */
    override fun onAdFailed(adSlotId: String) {
        adapter.hideAdView(adContainer, holder)
    }
}

/*
 * Receives the result of a native ad request for one ad row, then either renders the ad into that
 * row's container or collapses the row. On success it releases the binder's previous ad and
 * animator and fetches the loaded ad for the slot. It renders that ad with two candidate layout
 * configurations tagged admob and applovin, then sizes and styles the call-to-action button. The
 * owning binder's nativeAd and animator fields are overwritten here, so the last successful load
 * wins.
 */
package com.talsano.shortcut.app.icons.adapter

import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.appcompat.widget.AppCompatButton
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.talsano.shortcut.common.ad.AdManager
import com.talsano.shortcut.common.utils.AdUtils
import com.talsano.shortcut.common.utils.SystemUtils
import com.magicwidget.themepack.iconchanger.allfree.R
import adlistener.AdListener2
import ads.loader.NativeAdConfig
import android.animation.ObjectAnimator

class NativeAdLoadCallback(
    val owner: IconsAdapter.NativeAdItemBinder,
    val adContainer: FrameLayout,
    val adHolder: BaseViewHolder
) : AdListener2() {

    override fun onAdLoaded(slotId: String) {
        // The previous ad and animator belong to whichever row loaded last. They are released
        // before this row's container is cleared and refilled.
        owner.cancelAnimator()
        owner.nativeAd?.destroy()
        adContainer.removeAllViews()
        val ad = AdManager.getFirstInterstitialAd(slotId)
        if (ad != null) {
            owner.nativeAd = ad
            // Both configurations use the same view ids, so the button lookups below don't depend
            // on which layout ends up inflated.
            val adListToCheck = ArrayList<NativeAdConfig>()
            adListToCheck.add(
                NativeAdConfig.NativeAdConfigBuilder(R.layout.ad_native_admob).run {
                    network = "admob"
                    mediaViewId = R.id.media_view
                    buttonId = R.id.ad_button
                    iconId = R.id.ad_icon
                    titleId = R.id.ad_title
                    descId = R.id.ad_desc
                    NativeAdConfig(this)
                }
            )
            adListToCheck.add(
                NativeAdConfig.NativeAdConfigBuilder(R.layout.ad_native_applovin).run {
                    network = "applovin"
                    mediaViewId = R.id.media_view
                    buttonId = R.id.ad_button
                    iconId = R.id.ad_icon
                    titleId = R.id.ad_title
                    descId = R.id.ad_desc
                    NativeAdConfig(this)
                }
            )
            AdManager.initAndGetSdk()?.adSlotLoader?.renderNativeAd(adContainer.context, ad, adContainer, adListToCheck)

            // Assumes rendering left a view with id ad_button that is an AppCompatButton,
            // otherwise this cast throws.
            val btnAd = adContainer.findViewById<View>(R.id.ad_button) as AppCompatButton
            btnAd.text = "GO"
            val params = btnAd.layoutParams
            // When isNotMetaOrFacebookAd returns true, the button spans the full width and its
            // flAdButton frame pulses. Otherwise it is fixed at 163 dp with no animation.
            if (owner.nativeAd != null && AdUtils.isNotMetaOrFacebookAd(owner.nativeAd!!)) {
                params.width = ViewGroup.LayoutParams.MATCH_PARENT
                owner.animator = AdUtils.createPulseAnimator(adContainer.findViewById<View>(R.id.flAdButton) as FrameLayout) as ObjectAnimator
                owner.animator?.start()
            } else {
                params.width = SystemUtils.dpToPxFloat(163).toInt()
            }
            btnAd.layoutParams = params
            adContainer.setPadding(0, SystemUtils.dpToPx(20), 0, 0)
            adContainer.visibility = View.VISIBLE
        } else {
            owner.hideAdContainer(adContainer, adHolder)
        }
        // Runs on both branches, including right after the row was collapsed.
        AdManager.showInterstitialAd(adContainer.context, "detailNative")
    }

    override fun onAdFailed(slotId: String) {
        owner.hideAdContainer(adContainer, adHolder)
    }
}

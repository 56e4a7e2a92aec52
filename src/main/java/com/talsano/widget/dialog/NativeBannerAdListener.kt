/*
 * Renders a native ad into the detail dialog's ad container when an ad slot finishes loading, but
 * only while the dialog's bottom sheet is showing. It fetches the ad for the slot, stores it on
 * the dialog as onDismissCallback, and passes two configs to the SDK's slot loader. The configs
 * share one layout and view ids and differ only in network name. It then relabels the action
 * button and may start a pulse animator that is kept on the dialog. A failed load hides the
 * container.
 */
package com.talsano.widget.dialog

import android.animation.ObjectAnimator
import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.widget.AppCompatButton
import ads.loader.NativeAdConfig
import com.talsano.shortcut.common.ad.AdManager
import com.talsano.shortcut.common.utils.AdUtils
import com.magicwidget.themepack.iconchanger.allfree.R
import adlistener.AdListener2

class NativeBannerAdListener(
    val adContainer: FrameLayout,
    val dialog: WidgetDetailDialog
) : AdListener2() {

    override fun onAdLoaded(slotId: String) {
        // If the bottom sheet is null or no longer showing, a late load does nothing at all.
        if (dialog.bottomSheetDialog?.isShowing == true) {
            // When no ad comes back for the slot, the container is left as it was, but the
            // interstitial call below still runs.
            AdManager.getFirstInterstitialAd(slotId)?.let {
                adContainer.visibility = View.VISIBLE
                dialog.onDismissCallback = it
                val builder = NativeAdConfig.NativeAdConfigBuilder(R.layout.ad_native_banner_admob)
                builder.network = "admob"
                builder.buttonId = R.id.ad_button
                builder.iconId = R.id.ad_icon
                builder.titleId = R.id.ad_title
                builder.descId = R.id.ad_desc
                val config = NativeAdConfig(builder)
                val builder1 =
                    NativeAdConfig.NativeAdConfigBuilder(R.layout.ad_native_banner_admob)
                builder1.network = "applovin"
                builder1.buttonId = R.id.ad_button
                builder1.iconId = R.id.ad_icon
                builder1.titleId = R.id.ad_title
                builder1.descId = R.id.ad_desc
                val config1 = NativeAdConfig(builder1)
                val configs = arrayListOf(config, config1)
                AdManager.initAndGetSdk()?.adSlotLoader?.renderNativeAd(
                    adContainer.context, it, adContainer, configs
                )
                // The button is looked up after rendering and is typed non-null, so a container
                // without an R.id.ad_button view throws here.
                val btnAction: AppCompatButton = adContainer.findViewById(R.id.ad_button)
                btnAction.text = "GO"
                val callback = dialog.onDismissCallback
                // The pulse runs only for ads that AdUtils does not classify as Meta or Facebook.
                if (callback != null && AdUtils.isNotMetaOrFacebookAd(callback)) {
                    dialog.animator = AdUtils.createPulseAnimator(btnAction) as ObjectAnimator
                    dialog.animator?.start()
                }
                adContainer.visibility = View.VISIBLE
            }
            // This is reached whenever the sheet is showing, whether or not a native ad was
            // returned above.
            AdManager.showInterstitialAd(adContainer.context, "detailNative")
        }
    }

    override fun onAdFailed(slotId: String) {
        adContainer.visibility = View.GONE
    }
}

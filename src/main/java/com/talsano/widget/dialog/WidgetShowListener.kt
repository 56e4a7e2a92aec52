/*
 * Each time the sheet appears, drops any animator and earlier native ad, empties the ad container,
 * then asks AdManager for the detailNative placement with a NativeBannerAdListener bound to that
 * container and dialog.
 */
package com.talsano.widget.dialog

import android.content.DialogInterface
import android.widget.FrameLayout
import com.talsano.shortcut.common.ad.AdManager

class WidgetShowListener(
    private val dialog: WidgetDetailDialog,
    private val adContainer: FrameLayout
) : DialogInterface.OnShowListener {
    override fun onShow(dialog: DialogInterface) {
        if (this.dialog.animator != null) this.dialog.animator?.removeAllListeners()
        if (this.dialog.animator != null) this.dialog.animator?.cancel()
        this.dialog.animator = null
        // The destroyed ad stays referenced here; only WidgetDismissListener nulls it.
        if (this.dialog.onDismissCallback != null) this.dialog.onDismissCallback?.destroy()
        adContainer.removeAllViews()

        val context = adContainer.context
        AdManager.showInterstitialAdWithListener(
            context,
            "detailNative",
            NativeBannerAdListener(
                adContainer,
                this.dialog
            )
        )
    }
}

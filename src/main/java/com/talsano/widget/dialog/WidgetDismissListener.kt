/*
 * Tears down the widget detail sheet when it closes, releasing what show() and WidgetShowListener
 * stored on WidgetDetailDialog. Preview fragments are removed from the activity, views and the ad
 * are dropped, and lastShowTime is reset so the next show() is not throttled.
 */
package com.talsano.widget.dialog

import analytics.EventTracker
import android.content.DialogInterface
import android.widget.FrameLayout
import androidx.fragment.app.FragmentActivity

class WidgetDismissListener(
    private val dialog: WidgetDetailDialog,
    private val activity: FragmentActivity,
    private val adContainer: FrameLayout,
    private val source: String?
) : DialogInterface.OnDismissListener {
    override fun onDismiss(dialog: DialogInterface) {
        val vp = this.dialog.viewPager
        val fm = activity.supportFragmentManager
        if (vp != null) {
            try {
                // commitNow removes the previews at once; the list and adapter are cleared in
                // finally even when the transaction throws.
                val transaction = fm.beginTransaction()
                for (element in this.dialog.fragments) transaction.remove(element)
                transaction.commitNow()
            } catch (ignored: Exception) {
            } finally {
                this.dialog.fragments.clear()
                vp.adapter = null
            }
        }
        this.dialog.viewPager = null
        this.dialog.progressBar = null
        this.dialog.saveText = null
        this.dialog.fragment = null
        if (this.dialog.animator != null) this.dialog.animator?.removeAllListeners()
        if (this.dialog.animator != null) this.dialog.animator?.cancel()
        this.dialog.animator = null
        // The ad is destroyed before its reference is dropped.
        if (this.dialog.onDismissCallback != null) this.dialog.onDismissCallback?.destroy()
        this.dialog.onDismissCallback = null
        adContainer.removeAllViews()
        this.dialog.lastShowTime = 0
        EventTracker.logEvent("wid_choice", "back", source)
    }
}

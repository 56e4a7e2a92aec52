/*
 * Turns a gesture on the floating dialog into one of two outcomes. The down point and slide flag
 * live in Ref holders shared with the dialog setup, each move decides whether the finger strayed
 * more than 15 px on either axis, and lifting the finger always dismisses the dialog and then
 * opens VipActivity for a tap or not for a slide, logging "click" or "close".
 */
package com.talsano.shortcut.app.vip

import android.app.Activity
import android.view.MotionEvent
import android.view.View
import kotlin.jvm.internal.Ref
import kotlin.math.abs
import analytics.EventTracker

class VipCloseTouchListener(
    private val downPosX: Ref.FloatRef,
    private val downPosY: Ref.FloatRef,
    private val isSlide: Ref.BooleanRef,
    private val activity: Activity
) : View.OnTouchListener {

    override fun onTouch(view: View, motionEvent: MotionEvent): Boolean {
        val x = motionEvent.x
        val y = motionEvent.y
        when (motionEvent.action) {
            MotionEvent.ACTION_DOWN -> {
                this.downPosX.element = x
                this.downPosY.element = y
            }

            MotionEvent.ACTION_MOVE -> {
                val deltaX = abs(x - downPosX.element)
                val deltaY = abs(y - downPosY.element)
                // Recomputed on every move, so returning within 15 px before lifting counts as a
                // tap again.
                this.isSlide.element = deltaY > 15f || deltaX > 15f
            }

            MotionEvent.ACTION_UP -> {
                VipDialogHelper.dismissDialog()
                val name = if (!this.isSlide.element) {
                    VipActivity.start(activity, "no_ads")
                    "click"
                } else {
                    "close"
                }
                EventTracker.logEvent("no_ads", name)
            }
        }
        // Consuming the down event is what makes the later move and up events arrive here.
        return true
    }
}

package com.talsano.shortcut.app.vip

import android.annotation.SuppressLint
import android.app.Activity
import android.view.View
import com.lzf.easyfloat.interfaces.OnInvokeView
import kotlin.jvm.internal.Ref

/**
 * Per-dialog touch refs and activity, passed by show as the float window's invokeView.
 */
class DialogTouchState(
    val downPosX: Ref.FloatRef,
    val downPosY: Ref.FloatRef,
    val isSlide: Ref.BooleanRef,
    val activity: Activity
) : OnInvokeView {

    // The whole dialog takes the touches: a tap opens VipActivity, a slide closes it.
    @SuppressLint("ClickableViewAccessibility")
    override fun invoke(view: View) {
        view.setOnTouchListener(VipCloseTouchListener(downPosX, downPosY, isSlide, activity))
    }
}

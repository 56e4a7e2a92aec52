package com.talsano.shortcut.app.vip

import android.app.Activity
import callback.InvokeView
import kotlin.jvm.internal.Ref

/**
 * Per-dialog touch refs and activity, passed by show as the float window's invokeView.
 */
class DialogTouchState(
    val downPosX: Ref.FloatRef,
    val downPosY: Ref.FloatRef,
    val isSlide: Ref.BooleanRef,
    val activity: Activity
) : InvokeView

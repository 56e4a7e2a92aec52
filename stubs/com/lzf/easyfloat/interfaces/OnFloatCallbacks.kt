// Stand-in for EasyFloat's OnFloatCallbacks (com.github.princekin-f:EasyFloat is not served here).
package com.lzf.easyfloat.interfaces

import android.view.MotionEvent
import android.view.View

interface OnFloatCallbacks {
    fun createdResult(isCreated: Boolean, msg: String?, view: View?)

    fun show(view: View)

    fun hide(view: View)

    fun dismiss()

    fun touchEvent(view: View, event: MotionEvent)

    fun drag(view: View, event: MotionEvent)

    fun dragEnd(view: View)
}

/*
 * Extends NestedScrollView so that onSizeChanged catches any exception from the parent's resize
 * handling. It prints the stack trace and continues, rather than letting the exception end the
 * layout pass.
 */
package com.talsano.shortcut.common.widget

import android.content.Context
import android.util.AttributeSet
import androidx.core.widget.NestedScrollView

class FixFocusErrorNestedScrollView : NestedScrollView {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(
        context, attrs, defStyle
    )

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        try {
            super.onSizeChanged(w, h, oldw, oldh)
        } catch (th: Exception) {
            th.printStackTrace()
        }
    }
}

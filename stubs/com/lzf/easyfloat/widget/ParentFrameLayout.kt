// Stand-in for EasyFloat's ParentFrameLayout (com.github.princekin-f:EasyFloat is not served here): the
// root view of a float window; reports its first layout and, when detached, the window's dismissal.
package com.lzf.easyfloat.widget

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import com.lzf.easyfloat.data.FloatConfig

@SuppressLint("ViewConstructor")
class ParentFrameLayout(
    context: Context,
    private val config: FloatConfig,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    var layoutListener: OnLayoutListener? = null
    private var laidOut = false

    interface OnLayoutListener {
        fun onLayout()
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        if (!laidOut) {
            laidOut = true
            layoutListener?.onLayout()
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        config.callbacks?.dismiss()
        config.floatCallbacks?.builderOrNull()?.dismiss?.invoke()
    }
}

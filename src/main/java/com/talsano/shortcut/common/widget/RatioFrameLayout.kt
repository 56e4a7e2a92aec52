/*
 * FrameLayout that can derive one side from the other using a width-to-height ratio. It is read
 * from the first RatioFrameLayout styleable attribute or set in code, and only applied when
 * exactly one dimension is exact. Only the two-argument constructor exists, so the view is meant
 * to be inflated from XML or built with an explicit attribute set.
 */
package com.talsano.shortcut.common.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import com.magicwidget.themepack.iconchanger.allfree.R

class RatioFrameLayout(context: Context, attrs: AttributeSet?) :
    FrameLayout(context, attrs, 0) {
    /**
     * Setting a new value requests a new layout. Setting the same value is ignored.
     */
    var ratio: Float = 0f
        set(value) {
            if (field != value) {
                field = value
                requestLayout()
            }
        }

    init {
        val a = context.obtainStyledAttributes(attrs, R.styleable.RatioFrameLayout)
        // Reads the first attribute in the RatioFrameLayout styleable, defaulting to 0, which
        // turns the ratio off.
        ratio = a.getFloat(0, 0f)
        a.recycle()
    }

    override fun onMeasure(w: Int, h: Int) {
        var widthMeasureSpec = w
        var heightMeasureSpec = h
        val wMode = MeasureSpec.getMode(widthMeasureSpec)
        val hMode = MeasureSpec.getMode(heightMeasureSpec)
        val widthContent = MeasureSpec.getSize(widthMeasureSpec) - paddingLeft - paddingRight
        val heightContent = MeasureSpec.getSize(heightMeasureSpec) - paddingTop - paddingBottom
        // Example: exact width 400, no padding and ratio 0.8 give height 400/0.8+0.5 = 500.5,
        // which truncates to 500 and becomes an exact spec.
        if (wMode == MeasureSpec.EXACTLY && hMode != MeasureSpec.EXACTLY) {
            if (ratio != 0f) {
                val height = (widthContent / ratio + 0.5f).toInt()
                heightMeasureSpec = MeasureSpec.makeMeasureSpec(
                    paddingTop + height + paddingBottom, MeasureSpec.EXACTLY
                )
                super.onMeasure(widthMeasureSpec, heightMeasureSpec)
                return
            }
        }
        // Example: exact height 300, top and bottom padding 0, side padding 8 each and ratio 1
        // give width 300. The spec becomes exactly 316.
        if (wMode != MeasureSpec.EXACTLY && hMode == MeasureSpec.EXACTLY) {
            if (ratio != 0f) {
                val width = (heightContent * ratio + 0.5f).toInt()
                widthMeasureSpec =
                    MeasureSpec.makeMeasureSpec(paddingLeft + width + paddingRight, MeasureSpec.EXACTLY)
            }
        }
        // Runs with the original specs when the ratio is 0 or both or neither side is exact.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }
}

/*
 * Image view that can derive one side from the other using a width-to-height ratio. It is read
 * from the first RatioImageView styleable attribute or set in code. The ratio is only applied when
 * exactly one of the parent's specs is exact. Padding is excluded from the ratio and added back on
 * top of the derived size.
 */
package com.talsano.shortcut.common.widget

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView
import com.magicwidget.themepack.iconchanger.allfree.R

class RatioImageView(context: Context, attrs: AttributeSet?, defStyle: Int) :
    AppCompatImageView(context, attrs, defStyle) {
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
    constructor(context: Context) : this(context, null)

    /**
     * Changing the ratio requests a layout so the new shape takes effect. Setting the same value
     * does nothing.
     */
    var ratio: Float = 0f
        set(value) {
            if (field != value) {
                field = value
                requestLayout()
            }
        }

    init {
        val a = context.obtainStyledAttributes(attrs, R.styleable.RatioImageView)
        // Reads the first attribute in the RatioImageView styleable. A missing attribute gives 0,
        // which keeps normal ImageView measuring.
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
        // Example: exact width 360, no padding and ratio 16/9 give 360/1.777…+0.5 ≈ 203.0, which
        // truncates to 203 for an exact height.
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
        // Example: exact height 100, no padding and ratio 1.5 give an exact width of 150. At-most
        // or unspecified widths from the parent are replaced.
        if (wMode != MeasureSpec.EXACTLY && hMode == MeasureSpec.EXACTLY) {
            if (ratio != 0f) {
                val width = (heightContent * ratio + 0.5f).toInt()
                widthMeasureSpec =
                    MeasureSpec.makeMeasureSpec(paddingLeft + width + paddingRight, MeasureSpec.EXACTLY)
            }
        }
        // Also reached when the ratio is 0, or when both or neither side is exact, in which case
        // the parent's specs pass through unchanged.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }
}

/*
 * CardView that can derive one side from the other using a width-to-height ratio. The ratio comes
 * from the first attribute of the RatioCardView styleable, or is set in code. It is only applied
 * when exactly one dimension is fixed by the parent. A ratio of 0, or both or neither side exact,
 * leaves measuring to CardView unchanged.
 */
package com.talsano.shortcut.common.widget

import android.content.Context
import android.util.AttributeSet
import androidx.cardview.widget.CardView
import com.magicwidget.themepack.iconchanger.allfree.R

class RatioCardView(context: Context, attrs: AttributeSet?, defStyle: Int) :
    CardView(context, attrs, defStyle) {
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
    constructor(context: Context) : this(context, null)

    /**
     * Changing the value triggers a new layout. Setting the same value again does nothing.
     */
    var ratio: Float = 0f
        set(value) {
            if (field != value) {
                field = value
                requestLayout()
            }
        }

    init {
        val a = context.obtainStyledAttributes(attrs, R.styleable.RatioCardView)
        // Index 0 is the first attribute declared in the RatioCardView styleable. It defaults to 0
        // when absent.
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
        // Example: exact width 300, padding 10 on each side and ratio 1.5 give content 280. Then
        // 280/1.5+0.5 truncates to 187, so the height spec becomes exactly 207.
        if (wMode == MeasureSpec.EXACTLY && hMode != MeasureSpec.EXACTLY) {
            if (ratio != 0f) {
                // Adding 0.5 before truncating rounds to the nearest pixel for positive sizes.
                val height = (widthContent / ratio + 0.5f).toInt()
                heightMeasureSpec = MeasureSpec.makeMeasureSpec(
                    paddingTop + height + paddingBottom, MeasureSpec.EXACTLY
                )
                super.onMeasure(widthMeasureSpec, heightMeasureSpec)
                return
            }
        }
        // Example: exact height 200, no padding and ratio 2 give an exact width of 400. This
        // branch then uses the same super call below.
        if (wMode != MeasureSpec.EXACTLY && hMode == MeasureSpec.EXACTLY) {
            if (ratio != 0f) {
                val width = (heightContent * ratio + 0.5f).toInt()
                widthMeasureSpec =
                    MeasureSpec.makeMeasureSpec(paddingLeft + width + paddingRight, MeasureSpec.EXACTLY)
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }
}

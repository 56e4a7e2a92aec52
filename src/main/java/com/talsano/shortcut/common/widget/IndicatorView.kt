/*
 * setPageIndicators sets the dot count, measures again and redraws; setCurrentPage only redraws
 * with another dark dot. onMeasure and onDraw use the same row width, count dots of diameter 2 ×
 * radius plus count − 1 gaps, so the drawn row fits the measured size.
 */
package com.talsano.shortcut.common.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

/**
 * A row of page dots, centred: the current page dark, the others light.
 */
class IndicatorView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : View(context, attrs, defStyleAttr) {
    private val density = resources.displayMetrics.density
    private val radius = 3 * density
    private val gap = 8 * density
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var count = 0
    private var current = 0

    fun setPageIndicators(count: Int) {
        // A negative count is treated as 0, which measures to zero width and draws nothing.
        this.count = count.coerceAtLeast(0)
        requestLayout()
        invalidate()
    }

    fun setCurrentPage(page: Int) {
        // The page is not clamped: a value outside 0 until count leaves every dot light.
        current = page
        invalidate()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // At density 2, radius is 6 px and gap 16 px, so 3 dots give 3 × 12 + 2 × 16 = 68 px plus
        // horizontal padding.
        val w = if (count == 0) 0 else (count * 2 * radius + (count - 1) * gap).toInt() + paddingLeft + paddingRight
        val h = (2 * radius).toInt() + paddingTop + paddingBottom
        setMeasuredDimension(resolveSize(w, widthMeasureSpec), resolveSize(h, heightMeasureSpec))
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (count == 0) return
        val total = count * 2 * radius + (count - 1) * gap
        // Circles are drawn from their centre, so x starts one radius in from the left edge of the
        // centred row.
        var x = (width - total) / 2 + radius
        val y = height / 2f
        for (i in 0 until count) {
            paint.color = if (i == current) Color.parseColor("#FF262626") else Color.parseColor("#FFD9D9D9")
            canvas.drawCircle(x, y, radius, paint)
            x += 2 * radius + gap
        }
    }
}

/*
 * Extends LinkMovementMethod so that a release landing at or past the end of the text does not
 * fire a ClickableSpan there. For down and up events, it converts the touch point into text
 * coordinates and finds the character offset and any spans at it. Everything else goes to the
 * standard link handling.
 */
package com.talsano.shortcut.common.widget

import android.text.Spannable
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.MotionEvent
import android.widget.TextView
import kotlin.LazyThreadSafetyMode

class LinkClickMovementMethod : LinkMovementMethod() {

    companion object {
        /**
         * A single shared instance, created on first use under a lock.
         */
        val instance: LinkClickMovementMethod by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            LinkClickMovementMethod()
        }
    }

    override fun onTouchEvent(widget: TextView, buffer: Spannable, event: MotionEvent): Boolean {
        val action = event.action
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_DOWN) {
            val x = event.x.toInt()
            val y = event.y.toInt()
            // Removes padding and adds the scroll offset, turning view coordinates into layout
            // coordinates. For example, x 120 with left padding 20 and scroll 0 gives 100.
            val touchX = x - widget.totalPaddingLeft
            val touchY = y - widget.totalPaddingTop
            val finalX = touchX + widget.scrollX
            val finalY = touchY + widget.scrollY
            val layout = widget.layout
            try {
                val line = layout.getLineForVertical(finalY)
                // A tap to the right of a line's last character maps to that line's end offset. On
                // the final line this equals the text length, which the check below catches.
                val off = layout.getOffsetForHorizontal(line, finalX.toFloat())
                val link = buffer.getSpans(off, off, ClickableSpan::class.java)
                if (link.isNotEmpty()) {
                    // A release at or past the end of the text is consumed instead of opening the link
                    if (action == MotionEvent.ACTION_UP) {
                        if (off >= widget.text.length) {
                            return true
                        }
                    }
                }
            } catch (_: Exception) {

            }
        }
        // Reached for moves, cancels, downs, and ups that are not past the end. Errors in the span
        // lookup are ignored so the event still gets here.
        return super.onTouchEvent(widget, buffer, event)
    }
}

package extensions

import android.os.SystemClock
import android.view.View

/**
 * Sets a click listener that ignores taps coming within [intervalMillis] of the last handled
 * one, so a double tap installs or opens once.
 */
fun View.throttleClicks(intervalMillis: Long = 500L, action: (View) -> Unit) {
    var lastClick = 0L
    setOnClickListener { v ->
        val now = SystemClock.elapsedRealtime()
        if (now - lastClick >= intervalMillis) {
            lastClick = now
            action(v)
        }
    }
}

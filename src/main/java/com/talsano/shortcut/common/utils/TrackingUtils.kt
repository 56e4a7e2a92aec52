package com.talsano.shortcut.common.utils

import analytics.EventTracker
import android.os.Bundle
import android.os.SystemClock
import java.util.concurrent.ConcurrentHashMap

/**
 * Exposure of list items: startExposure when an item comes on screen, endExposure when it leaves;
 * the end reports a "show" event under the category with the item name and how long it was seen.
 */
object TrackingUtils {
    private val startTimes = ConcurrentHashMap<String, Long>()

    fun startExposure(name: String) {
        startTimes[name] = SystemClock.elapsedRealtime()
    }

    /** An item that was never started is not reported. */
    fun endExposure(category: String, name: String) {
        val start = startTimes.remove(name) ?: return
        val bundle = Bundle()
        bundle.putString("name", name)
        bundle.putLong("duration_ms", SystemClock.elapsedRealtime() - start)
        EventTracker.logEvent(category, "show", bundle)
    }
}

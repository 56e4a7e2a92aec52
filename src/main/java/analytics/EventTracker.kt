package analytics

import android.os.Bundle
import android.util.Log

/**
 * The app's analytics facade: every screen reports its events here as a category/action pair,
 * optionally with the source screen and a bundle of parameters. Events go to the log.
 */
object EventTracker {
    private const val TAG = "EventTracker"

    fun logEvent(category: String, action: String?, params: Bundle? = null) {
        logEvent(category, action, null, params)
    }

    fun logEvent(category: String, action: String?, source: String?, extra: Bundle? = null) {
        val text = StringBuilder(category).append('/').append(action)
        if (source != null) text.append(" source=").append(source)
        extra?.keySet()?.sorted()?.forEach { key ->
            @Suppress("DEPRECATION")
            text.append(' ').append(key).append('=').append(extra.get(key))
        }
        Log.i(TAG, text.toString())
    }
}

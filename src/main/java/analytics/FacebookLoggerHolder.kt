package analytics

import com.facebook.appevents.AppEventsLogger

/** Holds the Facebook App Events logger once the app has created it (after the SDK starts). */
object FacebookLoggerHolder {
    lateinit var logger: AppEventsLogger

    fun isLoggerInitialized(): Boolean = ::logger.isInitialized
}

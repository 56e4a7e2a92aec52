package startup

import android.content.BroadcastReceiver
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Process-wide state of the home-screen widgets: whether their start-up (notification service,
 * status receiver) has run in this process, and the status receiver registered for them.
 */
object InitState {
    /** Set once widgets start in this process; cleared when the last widget is removed. */
    val initialized = AtomicBoolean(false)

    /** The receiver registered for battery, Wi-Fi, Bluetooth and brightness changes, if any. */
    var receiver: BroadcastReceiver? = null

    @JvmStatic
    fun init() {
        initialized.set(true)
    }
}

package startup

import android.content.BroadcastReceiver
import android.content.Intent
import android.content.IntentFilter
import androidx.core.content.ContextCompat
import com.talsano.shortcut.ShortCutApplication
import com.talsano.widget.receiver.EpReceiver
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Process-wide widget state. [init] (also [start], from the notification service) registers, once
 * per process, the receiver for the time broadcasts the manifest cannot deliver (TIME_TICK,
 * TIME_SET, TIMEZONE_CHANGED, USER_PRESENT); it forwards each to the widget providers.
 * [receiver] is the system-status receiver the equipment-panel renderer registers.
 */
object InitState {
    /** Set once [init] has run; reset when the last widget is removed. */
    val initialized = AtomicBoolean(false)

    /** The status receiver (battery, Bluetooth, Wi-Fi, brightness) while a status panel is shown. */
    var receiver: BroadcastReceiver? = null

    private var timeReceiver: BroadcastReceiver? = null

    @JvmStatic
    fun init() {
        if (!initialized.compareAndSet(false, true)) return
        val app = ShortCutApplication.holder.application
        try {
            timeReceiver?.let { app.unregisterReceiver(it) }
        } catch (_: Exception) {
        }
        val filter = IntentFilter().apply {
            addAction(Intent.ACTION_TIME_TICK)
            addAction(Intent.ACTION_TIME_CHANGED)
            addAction(Intent.ACTION_TIMEZONE_CHANGED)
            addAction(Intent.ACTION_USER_PRESENT)
        }
        try {
            val receiver = EpReceiver()
            ContextCompat.registerReceiver(app, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
            timeReceiver = receiver
        } catch (e: Exception) {
            initialized.set(false)
            e.printStackTrace()
        }
    }

    @JvmStatic
    fun start() = init()
}

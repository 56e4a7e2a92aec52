package ads.loader

import android.os.Handler
import android.os.Looper
import adlistener.AdListener2
import com.synovik.mediation.model.Slot

/**
 * One request level of a slot: the units of the level load in parallel; the level ends when a
 * unit's load leaves the slot ready ([readyCheck]), when every unit has answered, or at the
 * timeout. It then reports once to [listener], under the slot id: onAdLoaded if the slot is ready,
 * else onAdFailed. [active] is true once the level has reported a loaded slot, so the per-unit
 * listeners forward the ad's later events (shown, clicked, closed) only for a level that won.
 */
class UnitLoader(
    private val slot: Slot,
    private val timeoutMs: Long,
    private val listener: AdListener2?,
    private val readyCheck: () -> Boolean,
    vararg unitIds: String
) {
    private val pending = unitIds.toMutableSet()
    private val handler = Handler(Looper.getMainLooper())
    private var finished = false

    @Volatile
    var active = false
        private set

    private val timeout = Runnable { finish() }

    fun start() {
        if (pending.isEmpty()) {
            finish()
        } else {
            handler.postDelayed(timeout, timeoutMs)
        }
    }

    /**
     * A unit has answered (loaded or failed). The level's state is looked at on the next turn of
     * the main looper, since some networks cache a loaded ad only after telling its listener.
     */
    fun onUnitDone(unitId: String) {
        synchronized(this) { pending.remove(unitId) }
        handler.post {
            val allDone = synchronized(this) { pending.isEmpty() }
            if (allDone || readyCheck()) finish()
        }
    }

    private fun finish() {
        synchronized(this) {
            if (finished) return
            finished = true
        }
        handler.removeCallbacks(timeout)
        if (readyCheck()) {
            active = true
            listener?.onAdLoaded(slot.slotId)
        } else {
            listener?.onAdFailed(slot.slotId)
        }
    }
}

package slots

import com.synovik.mediation.model.Slot

/** Receives a slot list from a SlotsProvider. */
interface SlotListener {
    fun onSlotsLoaded(slots: List<Slot>)
}

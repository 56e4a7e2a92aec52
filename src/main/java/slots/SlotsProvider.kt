package slots

/** A source of the slot list (saved/bundled default, or the online config). */
interface SlotsProvider {
    fun fetchSlotsConfig(listener: SlotListener)
}

/*
 * Receives a loaded list of slots and installs it into manager.slotCache as either the online or
 * the default set, depending on the online flag. Each slot's units are sorted with the comparator
 * for that set and written back into the slot, so the Slot objects themselves are changed. Each
 * slot is then indexed by slotId, and a later slot with the same id replaces an earlier one.
 */
package ad.slot

import app.log.Logger
import com.synovik.mediation.model.Slot
import com.synovik.mediation.model.SlotUnit
import slots.SlotListener
import java.util.ArrayList
import java.util.HashMap

class SlotInitListener(val online: Boolean, val manager: AdConfig) :
    SlotListener {
    override fun onSlotsLoaded(slots: List<Slot>) {
        if (online) {
            manager.slotCache.also {
                it.onlineSlots = slots
                // A fresh map is built on each call, so entries from an earlier load are dropped
                // rather than merged.
                it.onlineSlotMap = HashMap()
            }
            slots.forEach {
                val units: MutableList<SlotUnit> = ArrayList()
                it.slotUnits?.sortedWith(
                    OnlineSlotUnitComparator()
                )?.forEach { me ->
                    units.add(me)
                }
                it.slotUnits = units
                manager.slotCache.onlineSlotMap!!.put(it.slotId, it)
            }
            Logger.log("slot online init success ${manager.slotCache.onlineSlots}")
        } else {
            manager.slotCache.also {
                it.defaultSlots = slots
                // This replaces the ConcurrentHashMap made by SlotCache's constructor with a plain
                // HashMap.
                it.defaultSlotMap = HashMap()
            }
            slots.forEach {
                val united: MutableList<SlotUnit> = ArrayList()
                it.slotUnits?.sortedWith(
                    DefaultSlotUnitComparator()
                )?.forEach { me ->
                    united.add(me)
                }
                it.slotUnits = united
                manager.slotCache.defaultSlotMap!!.put(it.slotId, it)
            }
            Logger.log("slot default init success ${manager.slotCache.defaultSlots}")
        }
        Logger.log(slots.toString())
    }
}

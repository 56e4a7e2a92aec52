/*
 * Keeps two sets of slot configuration, online and default, each as a raw list plus a map from
 * slot id to Slot, and answers lookups by id. getSlot uses the online map only when both the
 * online list and map are non-empty, and otherwise falls back to the default set. The fields are
 * public and are filled from outside, for example by SlotInitListener. The lookup and presence
 * checks lock on the instance. The two level helpers do not lock and read only the Slot passed in.
 */
package ad.slot

import com.synovik.mediation.model.Slot
import w4.AdLoaderConfig
import w4.AdLoaderOptions
import java.util.AbstractMap
import java.util.ArrayList
import java.util.HashMap
import java.util.concurrent.ConcurrentHashMap

class SlotCache {
    /**
     * Must hold a List<Slot> or null, because the has* checks cast it to List<Slot>? and any other
     * value throws ClassCastException there.
     */
    var onlineSlots: Any? = null
    var defaultSlots: Any? = null
    var onlineSlotMap: HashMap<String, Slot>? = null
    var defaultSlotMap: AbstractMap<String, Slot>? = null
    constructor(
        onlineSlots: AdLoaderConfig?,
        defaultSlots: AdLoaderOptions?
    ) {
        this.onlineSlots = onlineSlots
        this.defaultSlots = defaultSlots
        // Only this constructor starts with an empty default map; the no-argument constructor
        // leaves both maps null, so every has* check is false until they are filled.
        defaultSlotMap = ConcurrentHashMap()
    }

    constructor()

    @Synchronized
    fun getSlot(slotId: String?): Slot? {
        return if (hasOnlineSlots()) {
            onlineSlotMap!!.get(slotId)
        } else if (hasDefaultSlots()) {
            defaultSlotMap!!.get(slotId)
        } else {
            null
        }
    }

    @Synchronized
    fun hasSlots(): Boolean {
        return hasDefaultSlots() || hasOnlineSlots()
    }

    @Synchronized
    fun hasOnlineSlots(): Boolean {
        return (onlineSlots as List<Slot>?)?.isNotEmpty() == true
                && onlineSlotMap != null && onlineSlotMap?.isNotEmpty() == true
    }

    @Synchronized
    fun hasDefaultSlots(): Boolean {
        return (defaultSlots as List<Slot>?)?.isNotEmpty() == true
                && defaultSlotMap != null && defaultSlotMap?.isNotEmpty() == true
    }

    /**
     * Returns the reqLevel of the first unit, in list order, that is above currentLevel, so the
     * result follows the unit order rather than the smallest higher level. For units [1, 3, 5] and
     * currentLevel 3 it returns 5; with no higher level or no units it returns -1.
     */
    fun nextRequiredLevel(slot: Slot?, currentLevel: Int): Int {
        if (slot?.slotUnits?.isNotEmpty() == true) {
            slot.slotUnits?.forEach {
                if (it.reqLevel > currentLevel) {
                    return it.reqLevel
                }
            }
        }
        return -1
    }

    // Uses the time of the first distinct request level at or above currentLevel.
    fun getTimeoutForLevel(slot: Slot?, currentLevel: Int): Long {
        // Fallback timeout, returned when there are no units, no level matches, or times is null
        // or too short.
        val level = 2000L
        if (slot?.slotUnits?.isNotEmpty() == true) {
            // Distinct levels are kept in order of first appearance, and each one's position is
            // the index used into slot.times.
            val levels: MutableList<Int> = ArrayList()
            slot.slotUnits?.forEach {
                if (levels.contains(it.reqLevel).not()) {
                    levels.add(it.reqLevel)
                }
            }
            try {
                // Worked case: reqLevels [1, 1, 3] give levels [1, 3]; currentLevel 2 steps up to
                // 3, index 1, so times[1] is returned. With currentLevel 4 the index stays -1,
                // get(-1) throws, and 2000 is returned.
                var searchLevel = currentLevel
                var currentIndex = levels.indexOf(searchLevel)
                while (currentIndex == -1 && levels.any { it > searchLevel }) {
                    searchLevel++
                    currentIndex = levels.indexOf(searchLevel)
                }
                return slot.times?.get(currentIndex)?.toLong()!!
            } catch (e: Exception) {
                return level
            }
        }
        return level
    }
}

package ad.slot

import com.synovik.mediation.model.SlotUnit

/** Orders a slot's units by load level, lowest first; units of one level keep their order. */
class DefaultSlotUnitComparator : Comparator<SlotUnit> {
    override fun compare(a: SlotUnit, b: SlotUnit): Int = a.reqLevel.compareTo(b.reqLevel)
}

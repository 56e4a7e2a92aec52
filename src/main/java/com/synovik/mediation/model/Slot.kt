package com.synovik.mediation.model

/**
 * An ad slot of the slot config (server's ad/config, the default_adm asset): its units and, per
 * load level, the level's timeout in milliseconds ([times], index = level order).
 */
class Slot(
    var slotId: String = "",
    var slotUnits: MutableList<SlotUnit>? = null,
    var times: List<Number>? = null
)

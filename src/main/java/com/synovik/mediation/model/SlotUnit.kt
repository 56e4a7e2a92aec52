package com.synovik.mediation.model

/** One ad unit of a slot: the network's unit id, its source ("admob", "applovin", ...) and load level. */
class SlotUnit(
    var unitId: String = "",
    var adSource: String = "",
    var reqLevel: Int = 0
)

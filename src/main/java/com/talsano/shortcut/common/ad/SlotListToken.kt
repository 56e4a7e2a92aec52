/*
 * Captures the generic List<Slot> type so Gson can deserialize the cached slot list.
 */
package com.talsano.shortcut.common.ad

import com.google.gson.reflect.TypeToken
import com.synovik.mediation.model.Slot

internal class SlotListToken : TypeToken<List<Slot?>?>()

package adloader

import ad.slot.AdSdk
import ad.slot.SlotCache
import adlistener.AdListener2
import android.content.Context
import com.synovik.mediation.model.Slot

/**
 * Loads the splash's app-open ad: the units of one request level of a slot, each through the first
 * adapter that serves its source; when every unit of the level fails, the next level is tried.
 */
class AppOpenLoader(val slotCache: SlotCache, val adPolicy: AdSdk, private val context: Context) {

    fun loadSlot(slot: Slot, level: Int, listener: AdListener2) {
        val units = slot.slotUnits.orEmpty().filter { it.reqLevel == level }
        var pending = units.size
        var loaded = false
        val callback = object : AdListener2() {
            override fun onAdLoaded(unitId: String) {
                if (loaded) return
                loaded = true
                listener.onAdLoaded(unitId)
            }

            override fun onAdFailed(unitId: String) {
                if (loaded || --pending > 0) return
                val next = slotCache.nextRequiredLevel(slot, level)
                if (next == -1) listener.onAdFailed(unitId) else loadSlot(slot, next, listener)
            }

            override fun onAdShown(unitId: String) = listener.onAdShown(unitId)

            override fun onAdClicked(unitId: String) = listener.onAdClicked(unitId)

            override fun onAdClosed(unitId: String) = listener.onAdClosed(unitId)
        }
        for (unit in units) {
            val adapter = adPolicy.adapters?.firstOrNull { it.isSupported(unit.adSource) }
            if (adapter == null) callback.onAdFailed(unit.unitId) else adapter.loadAppOpen(context, unit.unitId, callback)
        }
        if (units.isEmpty()) callback.onAdFailed(slot.slotId)
    }
}

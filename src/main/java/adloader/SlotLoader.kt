/*
 * Loads a rewarded ad slot one level at a time. It picks the slot units whose reqLevel matches,
 * starts a UnitLoader over their ids with that level's timeout, and has the first adapter that
 * supports each unit's source load it. Results are reported to the caller under the slot id. On
 * failure it climbs to the next required level until one loads or the SlotCache returns -1.
 */
package adloader

import ad.slot.AdSdk
import ad.slot.SlotCache
import ads.loader.UnitLoader
import android.content.Context
import app.log.Logger
import com.synovik.mediation.model.Slot
import com.synovik.mediation.model.SlotUnit

class SlotLoader(
    val slotManager: SlotCache?,
    var configs: AdSdk
) {
    fun loadSlot(context: Context, slot: Slot, level: Int, listener: RewardedAdListener?) {
        Logger.log("load ${slot.slotId} level $level")
        val callback = object : RewardedAdListener() {
            override fun onAdClicked(unitId: String) {
                listener?.onAdClicked(slot.slotId)
            }

            override fun onAdClosed(unitId: String) {
                listener?.onAdClosed(slot.slotId)
            }

            // A failure still counts as loaded if any unit of the slot is already ready; otherwise
            // the next level is tried, and the caller hears onAdFailed only when nextRequiredLevel
            // returns -1.
            override fun onAdFailed(unitId: String) {
                if (hasAvailableUnit(slot.slotId)) {
                    listener?.onAdLoaded(slot.slotId)
                    return
                }
                val nextRequiredLevel = slotManager!!.nextRequiredLevel(slot, level)
                if (nextRequiredLevel != -1) {
                    loadSlot(context, slot, nextRequiredLevel, listener)
                } else {
                    listener?.onAdFailed(slot.slotId)
                }
            }

            override fun onAdLoaded(unitId: String) {
                Logger.log("loaded " + slot.slotUnits + " level " + level)
                listener?.onAdLoaded(slot.slotId)
            }

            override fun onAdShown(unitId: String) {
                listener?.onAdShown(slot.slotId)
            }

            override fun onAdReward(unitId: String) {
                listener?.onAdReward(slot.slotId!!)
            }
        }
        val cm = slotManager!!
        val timeout = cm.getTimeoutForLevel(slot, level)
        val slotUnits = mutableListOf<SlotUnit>()
        // Units are read from the cached slot, not from slot.slotUnits, and only those whose
        // reqLevel equals the requested level are loaded in this round.
        for (u in cm.getSlot(slot.slotId)!!.slotUnits!!) {
            if (level == u.reqLevel) {
                slotUnits.add(u)
            }
        }
        val units = Array(slotUnits.size) {
            slotUnits[it].unitId
        }
        // The lambda checks readiness across the whole slot, not just this level's units.
        val subLoader = UnitLoader(
            slot,
            timeout,
            AdListenerAdapter(callback), { hasAvailableUnit(slot.slotId) },
            *units
        )
        // Started before the per-unit loads below, whose load results all reach it through
        // onUnitDone.
        subLoader.start()
        for (u in slotUnits) {
            val single = GatedAdListener(subLoader, callback)
            if (slotManager != null && slotManager.hasSlots()) {
                Logger.log("sdk loadRewardAdBySlotUnit $u")
                val adapters = configs.adapters!!
                var run = false
                for (ad in adapters) {
                    if (ad.isSupported(u.adSource)) {
                        Logger.log("real fetch sdk slotUnit $u")
                        ad.loadRewarded(context, u.unitId, single)
                        run = true
                        break
                    }
                }
                if (run) continue
            }
            // Reached when the cache is missing or empty or no adapter supports the unit's source;
            // the unit fails at once through the gated listener, so the UnitLoader still sees it
            // finish.
            Logger.log("sdk mSlots null")
            single.onAdFailed(u.unitId)
        }
    }

    /**
     * True as soon as any unit at any level has a supporting adapter whose isRewardedReady is
     * true; false when the cache is missing or empty or the config is disabled.
     */
    fun hasAvailableUnit(slotId: String?): Boolean {
        if (slotManager == null || !slotManager.hasSlots() || configs.isDisabled
        ) {
            return false
        }
        val slot = slotManager.getSlot(slotId)
        if (slot == null || slot.slotUnits.isNullOrEmpty()) {
            return false
        }
        for (unit in slot.slotUnits!!) {
            for (adapter in configs.adapters!!) {
                if (adapter.isSupported(unit.adSource)) {
                    if (adapter.isRewardedReady(unit.unitId)) {
                        return true
                    }
                }
            }
        }
        return false
    }

    fun loadUnlockReward(context: Context, listener: RewardedAdListener?) {
        val slotId = "unlockReward"
        Logger.log("sdk loadRewardAd $slotId")
        if (slotManager == null || !slotManager.hasSlots() || configs.isDisabled
        ) {
            Logger.log("sdk mSlots null")
            listener?.onAdFailed(slotId)
            return
        }
        val slot = slotManager.getSlot(slotId)
        if (slot == null || slot.slotUnits.isNullOrEmpty()) {
            Logger.log("sdk slotUnit is null")
            listener?.onAdFailed(slotId)
            return
        }
        // Asking for the level after -1 gives the first level to load.
        val requiredLevel = slotManager.nextRequiredLevel(slot, -1)
        loadSlot(context, slot, requiredLevel, listener)
    }
}

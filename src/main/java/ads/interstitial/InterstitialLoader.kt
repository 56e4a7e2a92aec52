/*
 * Loads interstitial ads for a slot one request level at a time. loadDetail picks the first
 * required level of the "detailInterstitial" slot. loadLevel then starts a UnitLoader over that
 * level's unit ids and asks one adapter per unit to load, through a GatedCallback that shares the
 * loader. The loader reports to a SlotLoadCallback. On failure, that callback reports a load if
 * any unit is already ready, or else calls loadLevel for the next required level until
 * nextRequiredLevel returns -1.
 */
package ads.interstitial

import android.content.Context
import app.log.Logger
import ad.slot.AdSdk
import ad.slot.SlotCache
import adlistener.AdListener2
import ads.listener.AdListenerInterface
import ads.loader.UnitLoader
import com.synovik.mediation.model.Slot
import com.synovik.mediation.model.SlotUnit

/**
 * slotManager is nullable. isReady and loadDetail check it, but loadLevel and SlotLoadCallback
 * dereference it with !!, so they must only run when it exists.
 */
class InterstitialLoader(val slotManager: SlotCache?, var adSources: AdSdk) {

    // 加载特定层级的slotUnits
    fun loadLevel(context: Context, slot: Slot, level: Int, callback: AdListener2?) {
        Logger.log("load ${slot.slotId} level $level")
        // One SlotLoadCallback per loadLevel call carries this level, so that a failure knows
        // which level to advance from.
        val slotCallback = SlotLoadCallback(slot, level, callback, this, context)
        val timeout: Long = slotManager!!.getTimeoutForLevel(slot, level)
        val slotId = slot.slotId
        val levelUnits = ArrayList<SlotUnit>()
        // The slot's units are fetched again by id from slotManager, and only those whose reqLevel
        // equals level are kept, in order. For example, units with reqLevel 0, 1 and 1 give two
        // units for level 1.
        slotManager!!.getSlot(slotId)!!.slotUnits!!.forEach {
            if (level == it.reqLevel) {
                levelUnits.add(it)
            }
        }
        val units = Array(levelUnits.size) { levelUnits[it].unitId }
        // The loader reports through DelegatingCallback into slotCallback and gets a readiness
        // check bound to this slot id.
        val unitLoader = UnitLoader(slot, timeout, DelegatingCallback(slotCallback), { isReady(slot.slotId) }, *units)
        // start() is called before any unit is requested, so adapter callbacks and the immediate
        // failures below reach a loader that has already started.
        unitLoader.start()
        for (slotUnit in levelUnits) {
            val requestCallback = GatedCallback(unitLoader, slotCallback)
            if (slotManager != null && slotManager.hasSlots()) {
                Logger.log("sdk loadInterStitialAdBySlotUnit $slotUnit")
                var isLoaded = false
                // Only the first adapter whose isSupported accepts the unit's ad source loads it;
                // later matching adapters are skipped.
                for (adapter in adSources.adapters!!) {
                    if (adapter.isSupported(slotUnit.adSource)) {
                        Logger.log("real fetch sdk slotUnit $slotUnit")
                        adapter.loadSlot(context, slotUnit.unitId, requestCallback)
                        isLoaded = true
                        break
                    }
                }

                if (isLoaded) {
                    continue
                }
            }
            // No slots or no adapter supports this unit's ad source
            Logger.log("sdk mSlots null")
            // The failure goes through the unit's own GatedCallback, so the UnitLoader receives
            // onUnitDone for it just as it would from an adapter.
            requestCallback.onAdFailed(slotUnit.unitId)
        }
    }

    /**
     * Turns unit events into slot events on the outer listener by replacing the unit id with the
     * slot id. onAdOpened and onAdClosed undo the earlier renaming, so an adapter's shown and
     * closed events reach the listener as shown and closed.
     */
    class SlotLoadCallback(private val slot: Slot, private val level: Int,
        private val listener: AdListener2?, private val loader: InterstitialLoader,
        private val context: Context) : AdListenerInterface {

        override fun onAdOpened(unitId: String) {
            listener?.onAdClosed(slot.slotId)
        }

        override fun onAdClosed(unitId: String) {
            listener?.onAdShown(slot.slotId)
        }

        override fun onAdFailed(unitId: String) {
            // A failed level still counts as a load if any unit of the slot, at any level, already
            // has a ready interstitial.
            if (loader.isReady(slot.slotId)) {
                listener?.onAdLoaded(slot.slotId)
            } else {
                // For example, if this returns 2 after level 1, loadLevel runs level 2 with the
                // same listener. A result of -1 ends the chain with a slot failure.
                val nxt = loader.slotManager!!.nextRequiredLevel(slot, level)
                if (nxt != -1) {
                    loader.loadLevel(context, slot, nxt, listener)
                } else {
                    this.listener?.onAdFailed(slot.slotId)
                }
            }
        }

        override fun onAdLoaded(unitId: String) {
            Logger.log("loaded ${slot.slotId} level $level")
            listener?.onAdLoaded(slot.slotId)
        }

        override fun onAdClicked(unitId: String) {
            listener?.onAdClicked(slot.slotId)
        }

    }

    /**
     * Returns true as soon as any supporting adapter reports isInterstitialReady for any unit of
     * the slot. Returns false when the manager is missing, there are no slots, the SDK is
     * disabled, or the slot has no units.
     */
    fun isReady(slotId: String): Boolean {
        if (slotManager != null && slotManager.hasSlots()) {
            if (!adSources.isDisabled) {
                val slot = slotManager.getSlot(slotId)
                if (slot?.slotUnits != null) {
                    val unitList = slot.slotUnits
                    if (unitList?.isNotEmpty() == true) {
                        for (unit in unitList) {
                            for (adapter in adSources.adapters!!) {
                                if (adapter.isSupported(unit.adSource) && adapter.isInterstitialReady(unit.unitId)) {
                                    return true
                                }
                            }
                        }
                    }
                }
            }
        }
        return false
    }

    fun loadDetail(context: Context, callback: AdListener2?) {
        val slotId = "detailInterstitial"
        Logger.log("sdk loadInterstitialAd $slotId")

        if (slotManager != null && slotManager.hasSlots()) {
            if (!adSources.isDisabled) {
                val slot = slotManager.getSlot(slotId)
                if (slot?.slotUnits != null) {
                    val unitList = slot.slotUnits
                    if (unitList?.isNotEmpty() == true) {
                        // Passing -1 as the current level asks for the first level to load.
                        val firstLevel = slotManager.nextRequiredLevel(slot, -1)
                        this.loadLevel(context, slot, firstLevel, callback)
                        return
                    }
                }
                Logger.log("sdk slotUnit is null")
                // A slot with no units fails at once, and the callback is skipped when it is null.
                if (callback != null) {
                    callback.onAdFailed(slotId)
                    return
                }

                return
            }
        }

        // This is reached when the manager is missing, there are no slots, or the SDK is disabled;
        // each of these reports a failure for the slot id.
        Logger.log("sdk mSlots null")
        callback?.onAdFailed(slotId)
    }
}

/*
 * Loads native ads for a configured slot one request level at a time and reports the results to a
 * caller's AdListener2, keyed by slot id. loadNativeAd first checks the cached configuration.
 * loadSlot then starts a UnitLoader for every unit at one level and sends each unit to the first
 * adapter that supports its ad source. Each unit's result goes back to the UnitLoader through
 * RequestListener, and the UnitLoader's own outcome reaches LoadCallback through
 * DelegatingAdListener. There a failure becomes onRetry, which reports success if any unit is
 * ready or else loads the next level. slotConfig and sdkState.adapters are shared by all these
 * calls and are dereferenced with !! in several places.
 */
package ads.loader

import ad.slot.AdSdk
import ad.slot.SlotCache
import android.content.Context
import android.view.ViewGroup
import app.log.Logger
import com.synovik.mediation.model.Slot
import com.synovik.mediation.model.SlotUnit
import adlistener.AdListener2
import ads.loader.UnitLoader

class AdSlotLoader (
    @JvmField val slotConfig: SlotCache?,
    @JvmField var sdkState: AdSdk
) {
    /**
     * Returns true as soon as any unit of the slot is reported native-ready by an adapter that
     * supports its ad source, checking units in order and every adapter for each unit. A null,
     * empty or disabled configuration, an unknown slot id, or a slot with no units gives false.
     */
    fun hasLoadedUnits(slotId: String?): Boolean {
        if (slotConfig == null || !slotConfig.hasSlots() || sdkState.isDisabled) {
            return false
        }
        val slot = slotConfig.getSlot(slotId) ?: return false
        if (slot.slotUnits == null || slot.slotUnits!!.isEmpty()) {
            return false
        }
        for (adSlotUnit in slot.slotUnits!!) {
            for (adapter in sdkState.adapters!!) {
                if (adapter.isSupported(adSlotUnit.adSource) && adapter.isNativeReady(adSlotUnit.unitId)) {
                    return true
                }
            }
        }
        return false
    }

    fun loadSlot(
        context: Context,
        slot: Slot,
        level: Int,
        listener: AdListener2?
    ){
        Logger.log("load ${slot.slotId} level $level")
        // The callback keeps the slot, level and listener so that onRetry can move on from the
        // level tried here.
        val callback = LoadCallback(slot, level, listener, this, context)
        val withSource = mutableListOf<SlotUnit>()
        // Both slotConfig and the slot's unit list must be non-null. Only units whose reqLevel
        // equals level are requested, so with units at levels 0, 0 and 1, a call for level 0 sends
        // two requests. Unlike loadNativeAd, this method does not check isDisabled.
        val slotUnits = slotConfig!!.getSlot(slot.slotId)!!.slotUnits!!
        for (unit in slotUnits) {
            if (level == unit.reqLevel) {
                withSource.add(unit)
            }
        }
        //create an active state request
        val sink =
            UnitLoader(slot, slotConfig.getTimeoutForLevel(slot, level).toLong(),
                DelegatingAdListener(callback),
                { hasLoadedUnits(slot.slotId) },
                *Array<String>(withSource.size) { withSource[it].unitId })

        // The loader is started before any request is sent, because units with no matching adapter
        // report onAdFailed into it synchronously within the loop below.
        sink.start()
        for (adSlotUnit in withSource) {
            // Each unit gets its own RequestListener, which reports both loaded and failed to the
            // UnitLoader as done.
            val state = RequestListener(sink, callback)
            if (slotConfig != null && slotConfig.hasSlots()) {
                Logger.log("sdk loadNativeAdBySlotUnit $adSlotUnit")
                var real = false
                // Only the first adapter that supports the unit's ad source loads it; any later
                // matching adapters are skipped.
                for (adapter in sdkState.adapters!!) {
                    if (adapter.isSupported(adSlotUnit.adSource)) {
                        Logger.log("real fetch sdk slotUnit $adSlotUnit")
                        adapter.loadNativeAd(context, adSlotUnit.unitId, state)
                        real = true
                        break
                    }
                }
                if (real) {
                    continue
                }
            }

            //dry load
            Logger.log("sdk mSlots null")
            // Reached when the configuration has no slots or no adapter supports the source. The
            // unit is marked failed at once, so the UnitLoader still hears back for every unit id
            // it was given.
            state.onAdFailed(adSlotUnit.unitId)
        }
    }

    /**
     * Renders with the first adapter that accepts the ad and supports the network of one of the
     * configs, using the first such config in list order. An adapter that accepts the ad but
     * supports none of the networks is passed over for the next one, and nothing is rendered if no
     * pair matches.
     */
    fun renderNativeAd(context: Context, admNativeAD: NativeAd2<*>, parent: ViewGroup, adNativeAdConfigs: List<NativeAdConfig>){
        if (slotConfig == null || !slotConfig.hasSlots() || adNativeAdConfigs.isEmpty()
            || sdkState.isDisabled) {
            return
        }
        for (adapter in sdkState.adapters!!) {
            if (adapter.isNativeAdValid(admNativeAD)) {
                for (adNativeAdConfig in adNativeAdConfigs) {
                    if (adapter.isSupported(adNativeAdConfig.network)) {
                        adapter.renderNativeAd(context, admNativeAD, parent, adNativeAdConfig)
                        return
                    }
                }
            }
        }
    }

    fun loadNativeAd(context: Context, slotId: String, listener: AdListener2?) {
        Logger.log("sdk loadNativeAd $slotId")
        // dry load
        if (slotConfig == null || !slotConfig.hasSlots() || sdkState.isDisabled) {
            Logger.log("sdk mSlots null")
            listener?.onAdFailed(slotId)
            return
        }

        val slot = slotConfig.getSlot(slotId)
        if (slot == null || slot.slotUnits == null || slot.slotUnits!!.isEmpty()) {
            Logger.log("sdk slotUnit is null")
            listener?.onAdFailed(slotId)
            return
        }

        // Passes -1 as the current level, the same value that onRetry treats as meaning no level
        // is left, and loads whichever level comes back.
        val lowestUnloaded = slotConfig.nextRequiredLevel(slot, -1)
        loadSlot(context, slot, lowestUnloaded, listener)
    }

    /**
     * Turns per-unit events into slot-level events on the caller's listener, always reporting
     * slot.slotId rather than the unit id.
     */
    class LoadCallback(private val slot: Slot, private val level: Int,
                               private val listener: AdListener2?,
                               private val loader: AdSlotLoader, private val context: Context) : AdEventSink {

        override fun onAdLoaded(unitId: String) {
            Logger.log("loaded ${slot.slotUnits} level $level")
            listener?.onAdLoaded(slot.slotId)
        }

        override fun onAdClicked(unitId: String) {
            listener?.onAdClicked(slot.slotId)
        }

        /**
         * Closed and shown are exchanged here, and RequestListener and DelegatingAdListener
         * exchange them as well. For example, a unit's onAdShown reaches the caller as onAdShown.
         */
        override fun onAdClosed(unitId: String) {
            listener?.onAdShown(slot.slotId)
        }

        override fun onAdShown(unitId: String) {
            listener?.onAdClosed(slot.slotId)
        }

        /**
         * Runs when the UnitLoader reports failure. A ready unit from any level still counts as
         * loaded; otherwise the level after this one is tried, and a result of -1 ends with
         * onAdFailed for the slot.
         */
        override fun onRetry(unitId: String) {
            if (loader.hasLoadedUnits(slot.slotId)) {
                listener?.onAdLoaded(slot.slotId)
            } else {
                val nextRequiredLevel = loader.slotConfig!!.nextRequiredLevel(slot, level)
                if (nextRequiredLevel != -1) {
                    loader.loadSlot(context, slot, nextRequiredLevel, listener)
                } else {
                    listener?.onAdFailed(slot.slotId)
                }
            }
        }
    }
}

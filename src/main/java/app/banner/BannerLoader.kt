/*
 * Requests banner ads for a slot one request level at a time, handing each unit to the first SDK
 * adapter that supports its ad source. Unit results go through a ForwardingListener to a
 * UnitLoader; slot events come back through a DelegatingListener to LoadCallback, which reports to
 * the caller or retries at the next level.
 */
package app.banner

import android.content.Context
import ad.slot.AdSdk
import ad.slot.SlotCache
import app.log.Logger
import com.synovik.mediation.banner.AdmBannerSize
import com.synovik.mediation.model.Slot
import adlistener.AdListener2
import ads.loader.UnitLoader

class BannerLoader(
    val slots: SlotCache?,
    var adSdk: AdSdk
) {

    fun loadBanner(context: Context, slot: Slot, size: AdmBannerSize, level: Int, listener: AdListener2?) {
        Logger.log("load ${slot.slotId} level ${level}")
        val callback = LoadCallback(slot, level, listener, this, context, size)
        // The !! calls throw if the cache, the slot or its unit list is null. With units at levels
        // 0, 0 and 1 and level 0, the filter passes two unit IDs to the loader.
        val timeout = slots!!.getTimeoutForLevel(slot, level)
        val slotId = slot.slotId
        val units = slots!!.getSlot(slotId)!!.slotUnits!!.filter { it.reqLevel == level }
        val unitIds = Array(units.size) { units[it].unitId }
        val loader = UnitLoader(slot, timeout, DelegatingListener(callback), {
            hasLoadedUnit(slot.slotId)
        }, *unitIds).apply {
            // Started before any unit is requested, so units that fail at once below report to a
            // running loader.
            start()
        }
        units.forEach { unit ->
            val loadListener = ForwardingListener(loader, callback)
            var loaded = false
            if (slots?.hasSlots() == true) {
                Logger.log("sdk loadBannerAdBySlotUnit $unit")
                adSdk.let { sdk ->
                    for (adapter in sdk.adapters!!) {
                        if (adapter.isSupported(unit.adSource)) {
                            loaded = true
                            Logger.log("real fetch sdk slotUnit $unit")
                            adapter.loadBanner(context, unit.unitId, size, loadListener)
                            break
                        }
                    }
                }
            }
            // A unit with no supporting adapter, or every unit when the cache has no slots, fails
            // straight away.
            if (!loaded) {
                Logger.log("sdk mSlots null")
                loadListener.onAdFailed(unit.unitId)
            }
        }
    }

    /**
     * True only if the cache has slots, the SDK is enabled and a supporting adapter reports any
     * unit of the slot, at any level, ready.
     */
    fun hasLoadedUnit(slotId: String?): Boolean {
        if (slots?.hasSlots() != true || adSdk.isDisabled) return false
        slots?.getSlot(slotId)?.run {
            if (!slotUnits.isNullOrEmpty()) {
                slotUnits!!.forEach { unit ->
                    adSdk?.apply {
                        for (adapter in adapters!!) {
                            if (adapter.isSupported(unit.adSource) && adapter.isBannerReady(unit.unitId)) {
                                return true
                            }
                        }
                    }
                }
            }
        }
        return false
    }

    class LoadCallback(
        private val slot: Slot,
        private val level: Int,
        private val listener: AdListener2?,
        private val loader: BannerLoader,
        private val context: Context,
        private val size: AdmBannerSize

    ) : AdEventListener {

        /**
         * The crossed names undo the swap in DelegatingListener, so shown reaches the caller as
         * shown, tagged with the slot ID.
         */
        override fun onClick(unitId: String) {
            listener?.onAdShown(slot.slotId)
        }

        override fun onExposure(unitId: String) {
            listener?.onAdClicked(slot.slotId)
        }

        override fun onFailed(unitId: String) {
            if (loader.hasLoadedUnit(slot.slotId)) {
                listener?.onAdLoaded(slot.slotId)
            } else {
                // Nothing is ready, so the next level is tried with the same listener; -1 means
                // none remain. If level 0 fails and this gives 1, the level 1 units load.
                val next = loader.slots!!.nextRequiredLevel(slot, level)
                if (next != -1) {
                    loader.loadBanner(context, slot, size, next, listener)
                } else {
                    listener?.onAdFailed(slot.slotId)
                }
            }
        }

        override fun onLoaded(unitId: String) {
            Logger.log("loaded ${slot.slotId} level $level")
            listener?.onAdLoaded(slot.slotId)
        }

        override fun onClose(unitId: String) {
            listener?.onAdClosed(slot.slotId)
        }
    }

}

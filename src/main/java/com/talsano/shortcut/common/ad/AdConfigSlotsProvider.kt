/*
 * Fetches ad slots from AdConfigManager and hands them to the given SlotListener only when the
 * config request succeeds.
 */
package com.talsano.shortcut.common.ad

import com.talsano.shortcut.common.ad.config.service.AdConfigCallback
import com.talsano.shortcut.common.ad.config.AdConfigManager
import com.synovik.mediation.model.Slot
import slots.SlotListener
import slots.SlotsProvider

internal class AdConfigSlotsProvider : SlotsProvider {

    /**
     * Any exception thrown while starting the request is swallowed, so the function always returns
     * Unit.
     */
    override fun fetchSlotsConfig(listener: SlotListener) = try {
        AdConfigManager.instance.getAdConfig(object : AdConfigCallback {
            // Errors are dropped, so on failure the listener is never called.
            override fun onError(error: String) {
            }

            override fun onSuccess(slots: List<Slot>) {
                listener.onSlotsLoaded(slots)
            }
        })
        Unit
    } catch (e: Exception) {
        Unit
    }
}

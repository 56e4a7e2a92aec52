/*
 * Tracks whether one adapter's network SDK has started: onInitialized passes to onSuccess, which
 * sets initialized and logs the adapter's class name.
 */
package ad.slot

import android.content.Context
import app.ads.adapter.AdapterBase
import app.ads.adapter.AdapterConfig
import app.ads.adapter.AdapterInitListener
import app.log.Logger

/** Told when an adapter's network SDK has started. */
class AdmobInitCallback(private val adapter: AdapterBase) : AdapterInitListener {
    /**
     * Only onSuccess sets it, and nothing sets it back to false.
     */
    var initialized = false
        private set

    fun onSuccess(message: String) {
        initialized = true
        Logger.log("${adapter.javaClass.simpleName} init $message")
    }

    override fun onInitialized(context: Context?, config: AdapterConfig?) {
        onSuccess("success")
    }
}

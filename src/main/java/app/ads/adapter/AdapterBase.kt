package app.ads.adapter

import adcache.CacheInterface
import adlistener.AdListener2
import adloader.AdLoader
import adprovider.AdProvider
import ads.loader.NativeAdManagerInterface
import android.content.Context
import android.text.TextUtils
import app.banner.BannerAdProvider
import app.log.Logger
import com.synovik.mediation.model.AdSource

/**
 * Common base for ad network adapters; load and show here only check the id and log, subclasses do
 * the network work.
 */
internal abstract class AdapterBase : CacheInterface, NativeAdManagerInterface, BannerAdProvider, AdLoader, AdProvider {

    var listener: AdapterListener

    constructor(listener: AdapterListener) {
        this.listener = listener
    }

    /**
     * Only swaps in the new listener; initListener is not invoked here.
     */
    open fun initListener(context: Context, listener: AdapterListener, initListener: AdapterInitListener) {
        this.listener = listener
    }

    @AdSource
    abstract fun isSupported(@AdSource adSource: String): Boolean

    open fun loadSlot(context: Context, slotUnitId: String, listener: AdListener2) {
        // An empty unit id is reported as failed to listener; the log line runs either way.
        if (TextUtils.isEmpty(slotUnitId)) {
            listener.onAdFailed(slotUnitId)
        }
        Logger.log("call adapter's load $slotUnitId")
    }

    open fun showSlot(context: Context, slotUnitId: String) {
        Logger.log(if (TextUtils.isEmpty(slotUnitId)) "show failed, context or slotUnitId is null" else "call adapter's show $slotUnitId")
    }

    abstract fun destroy()
}

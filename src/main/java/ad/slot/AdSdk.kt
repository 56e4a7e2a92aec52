package ad.slot

import adevents.AdEventListener
import app.ads.adapter.AdapterBase
import slots.SlotsProvider

/**
 * The mediation's setup: its network adapters, where ad events go, and the two slot sources
 * (cacheFetcher: online config; rewardFetcher: saved or bundled default list).
 */
class AdSdk(builder: Builder) {
    val adapters: List<AdapterBase>? = builder.adapters
    val debug: Boolean = builder.debug
    val listener: AdEventListener? = builder.listener
    val rewardFetcher: SlotsProvider? = builder.rewardFetcher
    val cacheFetcher: SlotsProvider? = builder.cacheFetcher
    val adEventListener: AdEventListener? = builder.adEventListener

    /** No ads at all: the mediation has no adapter to ask. */
    val isDisabled: Boolean
        get() = adapters.isNullOrEmpty()

    class Builder {
        var adapters: MutableList<AdapterBase>? = null
        var debug = false
        var listener: AdEventListener? = null
        var rewardFetcher: SlotsProvider? = null
        var cacheFetcher: SlotsProvider? = null
        var adEventListener: AdEventListener? = null
    }
}

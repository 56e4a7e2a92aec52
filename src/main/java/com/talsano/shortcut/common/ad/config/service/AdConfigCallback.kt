package com.talsano.shortcut.common.ad.config.service

import com.synovik.mediation.model.Slot

/** Result of fetching the online ad config: its slot list, or why there is none. */
interface AdConfigCallback {
    fun onError(error: String)

    fun onSuccess(slots: List<Slot>)
}

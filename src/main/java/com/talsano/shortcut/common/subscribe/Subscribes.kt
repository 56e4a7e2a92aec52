/*
 * Tracks whether the user is subscribed. isSubscribed reads an in-memory cache, which is filled
 * from the stored preference on first use. observeSubscriptionState combines the purchase flows
 * for the given SKUs, and each combined value updates the cache and the preference and is
 * re-emitted on the flow that getSubscriptionState returns.
 */
package com.talsano.shortcut.common.subscribe

import android.util.Log
import com.talsano.shortcut.common.utils.AppDispatchers
import com.talsano.shortcut.common.utils.PrefsUtils
import com.xm.play.billing.Billing
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch

private const val KEY_SUBS = "key_subs"


var subscribedCache: Boolean? = null

fun isSubscribed(): Boolean {
    // also applies only to the preference read, so the cache is filled on a miss and never
    // overwritten here.
    return subscribedCache ?: PrefsUtils.getBoolean(KEY_SUBS, false)
        .also {
            subscribedCache = it
        }
}


// -----------------------------------------------------------------------------

var collectJob: Job? = null

/**
 * There is no replay, so subscribers see only the values emitted after they start collecting.
 */
private val stateFlow = MutableSharedFlow<Boolean>()

fun observeSubscriptionState(skus: List<String>) {
    // The previous collection is cancelled so that only the latest SKU list drives the state.
    collectJob?.cancel()

    // subscribed as soon as any of the SKUs is purchased
    val flow = combine(skus.map { Billing.repository.isSkuPurchased(it) }) {
        it.any { purchased -> purchased }
    }

    collectJob = flow.onEach { newState ->
        AppDispatchers.appScope.launch { stateFlow.emit(newState) }
        subscribedCache = newState
        Log.e(KEY_SUBS, "saveSubscriptionState ${newState}")
        PrefsUtils.putBoolean(KEY_SUBS, newState)
    }.launchIn(AppDispatchers.appScope)
}

fun getSubscriptionState(): SharedFlow<Boolean> {
    return stateFlow.asSharedFlow()
}

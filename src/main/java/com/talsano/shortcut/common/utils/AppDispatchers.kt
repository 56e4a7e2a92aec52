package com.talsano.shortcut.common.utils

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/**
 * App-wide coroutine scopes that live as long as the process. Each has a SupervisorJob, so one
 * failing job does not cancel the others.
 */
object AppDispatchers {
    /** Background work: files, network results, flow emits that must not wait for the UI. */
    val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** Work on the main thread: views, and classes that need the main looper. */
    val appScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /** CPU-bound background work. */
    val Default: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
}

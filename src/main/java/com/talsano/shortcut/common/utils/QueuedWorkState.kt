package com.talsano.shortcut.common.utils

import java.util.concurrent.ConcurrentLinkedQueue

/**
 * What QueuedWorkHandler found in android.app.QueuedWork: whether the lookup succeeded, and the
 * queue of pending work finishers it clears.
 */
object QueuedWorkState {
    @Volatile
    var initialized: Boolean = false

    @Volatile
    var pendingWorkFinishers: ConcurrentLinkedQueue<Runnable?>? = null
}

/*
 * Hooks into a Handler's dispatch: the reflective lookup is cached in QueuedWorkState and reused
 * for every later matching message, and every message is passed on to the Handler.
 */
package com.talsano.shortcut.common.utils

import android.os.Handler
import android.os.Message
import java.util.concurrent.ConcurrentLinkedQueue

// For these message codes, clears android.app.QueuedWork's pending work finishers, read once via reflection.
class QueuedWorkHandler : Handler.Callback {
    override fun handleMessage(msg: Message): Boolean {
        when (msg.what) {
            101, 102, 103, 104, 115, 116, 137 -> {
                // A failed lookup leaves initialized false, so it is tried again on the next
                // matching message.
                if (!QueuedWorkState.initialized) {
                    try {
                        val kTargetClass = Class.forName("android.app.QueuedWork")
                        val sPendingWorkFinishers =
                            kTargetClass.getDeclaredField("sPendingWorkFinishers")
                        sPendingWorkFinishers.isAccessible = true
                        QueuedWorkState.pendingWorkFinishers =
                            sPendingWorkFinishers[null] as? ConcurrentLinkedQueue<Runnable?>
                        QueuedWorkState.initialized = true
                    } catch (e: Throwable) {
                        e.printStackTrace()
                        QueuedWorkState.initialized = false
                    }
                }
                if (QueuedWorkState.pendingWorkFinishers != null) {
                    QueuedWorkState.pendingWorkFinishers?.clear()
                }
                // Returning false tells the Handler the message was not consumed, so its own
                // handleMessage still runs.
                return false
            }
        }
        return false
    }
}

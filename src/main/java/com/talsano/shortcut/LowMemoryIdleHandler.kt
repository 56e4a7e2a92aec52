/*
 * Idle callback that logs a "low_memory" device event when MemoryUtils reports a low-RAM device;
 * returning false removes it from the queue after one run.
 */
package com.talsano.shortcut

import android.os.MessageQueue
import com.talsano.shortcut.common.utils.MemoryUtils
import analytics.EventTracker

class LowMemoryIdleHandler(private val application: ShortCutApplication) : MessageQueue.IdleHandler {
  override fun queueIdle(): Boolean {
    if (MemoryUtils.isLowRamDevice(application)) {
      EventTracker.logEvent("low_memory", "device")
    }
    return false
  }
}

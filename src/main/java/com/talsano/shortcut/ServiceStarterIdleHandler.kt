/*
 * Idle callback whose kind selects the work: kind 0 casts context to MainActivity, runs
 * initAnalytics and returns its result, which decides whether the callback stays registered; any
 * other kind starts the foreground notification service with the application context and then
 * unregisters.
 */
package com.talsano.shortcut

import android.content.Context
import android.os.MessageQueue
import com.talsano.widget.notification.ForegroundNotification

class ServiceStarterIdleHandler(private val context: Context, kind: Int) :
  MessageQueue.IdleHandler {
  private val kind: Int

  init {
    this.kind = kind
  }

  override fun queueIdle(): Boolean {
    when (kind) {
      0 -> {
        return MainActivity.initAnalytics(context as MainActivity)
      }
      else -> {
        ForegroundNotification.startService(context.applicationContext)
        return false
      }
    }
  }
}

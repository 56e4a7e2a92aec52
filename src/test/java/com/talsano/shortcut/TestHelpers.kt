package com.talsano.shortcut

import android.os.Looper
import java.time.Duration
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

/**
 * Runs the main looper 100 ms of clock at a time until [done] holds, for work that finishes on
 * other threads; a slow machine gets 20 s.
 */
fun waitUntil(done: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 20_000
    while (System.currentTimeMillis() < deadline) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        if (done()) return
        Thread.sleep(30)
    }
}

/** Closes what a test opened (dialogs, then its activities, last first), so no window's pending frame reaches the next test. */
fun closeOpened(opened: MutableList<ActivityController<*>>) {
    ShadowDialog.getShownDialogs().toList().forEach { runCatching { it.dismiss() } }
    opened.asReversed().forEach { runCatching { it.close() } }
    opened.clear()
}

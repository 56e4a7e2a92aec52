package com.talsano.shortcut

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import com.talsano.backend.BackendServer
import network.ApiClient
import org.junit.rules.ExternalResource
import java.time.Duration
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

/**
 * Runs the main looper [step] of clock (100 ms unless given) at a time until [done] holds, for work
 * that finishes on other threads; a slow machine gets 20 s.
 */
fun waitUntil(step: Duration = Duration.ofMillis(100), done: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 20_000
    while (System.currentTimeMillis() < deadline) {
        shadowOf(Looper.getMainLooper()).idleFor(step)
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

/** Runs the backend stand-in on a free loopback port for each test and points the app's client at it. */
class BackendRule : ExternalResource() {
    lateinit var server: BackendServer

    override fun before() {
        server = BackendServer().start(0)
        System.setProperty(ApiClient.BASE_URL_PROPERTY, server.baseUrl())
    }

    override fun after() {
        server.stop()
        System.clearProperty(ApiClient.BASE_URL_PROPERTY)
    }
}

/** Installs a launcher app (an activity with MAIN/LAUNCHER) in Robolectric's package manager. */
fun installLauncherApp(context: Context, pkg: String, label: String) {
    val pm = shadowOf(context.packageManager)
    val component = ComponentName(pkg, "$pkg.Main")
    pm.addActivityIfNotPresent(component).apply {
        nonLocalizedLabel = label
        applicationInfo.nonLocalizedLabel = label
    }
    pm.addIntentFilterForActivity(component, IntentFilter(Intent.ACTION_MAIN).apply {
        addCategory(Intent.CATEGORY_LAUNCHER)
    })
}

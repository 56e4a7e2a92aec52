package com.talsano.shortcut

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import com.talsano.shortcut.common.utils.ActivityStack
import com.talsano.shortcut.common.utils.AppDispatchers
import com.talsano.shortcut.common.utils.PrefsUtils
import com.talsano.shortcut.common.utils.QueuedWorkHandler
import com.xm.play.billing.Billing
import com.xm.play.billing.BillingConfig

/**
 * The app's Application (the manifest names it). ShortCutBaseApplication builds the AppComponent;
 * this class keeps the one app accessor, tracks the activities in ActivityStack, configures
 * Billing, and adds the low-memory check and the SharedPreferences ANR guard.
 */
class ShortCutApplication : ShortCutBaseApplication() {
    /** Set before an activity is left for a system screen, so returning skips the splash. */
    var skipNextStart = false

    /** Set once the splash has run in this process. */
    var resumed = false

    override fun onCreate() {
        application = this
        PrefsUtils.init(this)
        super.onCreate()
        // The app's Play licence key is not in the tree: without it no purchase verifies.
        Billing.config = BillingConfig(false).also {
            it.application = this
            it.defaultScope = AppDispatchers.appScope
            it.publicKey = ""
        }
        registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
                ActivityStack.activities.add(activity)
            }

            override fun onActivityResumed(activity: Activity) {
                ActivityStack.setCurrentActivity(activity)
            }

            override fun onActivityDestroyed(activity: Activity) {
                ActivityStack.activities.remove(activity)
                if (ActivityStack.currentActivity?.get() === activity) ActivityStack.setCurrentActivity(null)
            }

            override fun onActivityStarted(activity: Activity) {}

            override fun onActivityPaused(activity: Activity) {}

            override fun onActivityStopped(activity: Activity) {}

            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
        })
        Looper.myQueue().addIdleHandler(LowMemoryIdleHandler(this))
        installQueuedWorkHandler()
    }

    /** Makes QueuedWorkHandler the callback of ActivityThread's handler, where the platform allows. */
    private fun installQueuedWorkHandler() {
        try {
            val activityThread = Class.forName("android.app.ActivityThread")
            val thread = activityThread.getDeclaredMethod("currentActivityThread").invoke(null)
            val handler = activityThread.getDeclaredField("mH").apply { isAccessible = true }.get(thread) as Handler
            Handler::class.java.getDeclaredField("mCallback").apply { isAccessible = true }.set(handler, QueuedWorkHandler())
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    companion object holder {
        /** The one accessor for the app and its context. */
        @JvmStatic
        lateinit var application: ShortCutApplication

        /** The activity in front, for the toasts that need one; the app while none is. */
        val permissionActivity: Context
            get() = ActivityStack.currentActivity?.get() ?: application
    }
}

/*
 * Keeps a shared registry of activities: a plain list that callers fill and read, plus a weak
 * reference to one current activity. The queries scan the list by class or by substrings of the
 * component class name, and the finish methods both finish activities and drop them from the list
 * so it stays in step.
 */
package com.talsano.shortcut.common.utils

import android.app.Activity
import android.text.TextUtils
import com.talsano.shortcut.MainActivity
import java.lang.ref.WeakReference

object ActivityStack {
    @JvmField
    var currentActivity: WeakReference<Activity>? = null

    @JvmField
    var activities: ArrayList<Activity> = ArrayList<Activity>()

    /**
     * True if any listed activity's class name contains one of the six substrings; the check is
     * case-sensitive, so a name holding only lowercase "adactivity" does not match.
     */
    fun hasAdActivity(): Boolean {
        for (activity in activities) {
            val name = activity.componentName.className
            if (!TextUtils.isEmpty(name) && (name.contains("AdActivity") || name.contains("applovin")
                        || name.contains("vungle")
                        || name.contains("mbridge")
                        || name.contains("unity")
                        || name.contains("facebook"))
            ) {
                return true
            }
        }
        return false
    }

    fun hasMainActivity(): Boolean {
        for (activity in activities) {
            if (activity is MainActivity) {
                return true
            }
        }
        return false
    }

    /**
     * Matches only "AdActivity", a narrower test than hasAdActivity; removal goes through the
     * iterator so the list can change without breaking the loop.
     */
    fun finishAdActivities() {
        val iterator = activities.listIterator()
        while (iterator.hasNext()) {
            val activity = iterator.next()
            val name = activity.componentName.className
            if (!TextUtils.isEmpty(name) && name.contains("AdActivity")) {
                iterator.remove()
                activity.finish()
            }
        }
    }

    fun finishAll() {
        for (activity in activities) {
            if (!activity.isFinishing) {
                activity.finish()
            }
        }
        activities.clear()
    }

    fun findMainActivity(): Activity? {
        for (activity in activities) {
            if (activity is MainActivity) {
                return activity
            }
        }
        return null
    }

    fun getTopActivity(): Activity? {
        // Index 0 is read as the top; an empty list gives null.
        return if (activities.size > 0) activities[0] else null
    }


    fun setCurrentActivity(activity: Activity?) {
        if (currentActivity != null) {
            currentActivity!!.clear()
            currentActivity = null
        }
        if (activity != null) {
            currentActivity = WeakReference(activity)
        }
    }

}

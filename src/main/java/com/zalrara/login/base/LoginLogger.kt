package com.zalrara.login.base

import android.util.Log

/**
 * The sign-in code's log: messages go to logcat under the "Login" tag while enabled.
 */
object LoginLogger {
    var enabled = true

    fun log(msg: String) {
        if (enabled) Log.d("Login", msg)
    }
}

/*
 * Logging gate: log writes to the Android error log under tag "ADMSdk" only while debugEnabled is
 * true, separate from helper.isEnabled().
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.log

import android.util.Log
import kotlinx.coroutines.internal.Symbol

/**
 * 日志输出类
 */
internal object Logger {

    var helper: LogHelper = LogHelper(0)
    var debugEnabled = false   // 调试开关

    fun isEnabled() = helper.isEnabled()

    fun log(msg: String) {
        if (debugEnabled) Log.e("ADMSdk", msg)
    }

    val noDecision = Symbol("NO_DECISION")
    val retryAtomic = Symbol("RETRY_ATOMIC")
}

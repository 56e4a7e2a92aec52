/*
 * Answers two memory questions from ActivityManager.MemoryInfo and caches each answer on its first
 * call, so later calls return that first result even if memory use changes.
 */
package com.talsano.shortcut.common.utils

import android.app.ActivityManager
import android.content.Context

object MemoryUtils {
    private var lowMemoryCache: Boolean? = null
    private var lowRamCache: Boolean? = null

    fun isLowMemory(context: Context): Boolean {
        if (lowMemoryCache == null) {
            // Available memory below one billion bytes counts as low memory.
            lowMemoryCache = getMemoryInfo(context).availMem < 1000000000L
        }
        return lowMemoryCache!!
    }

    fun getMemoryInfo(context: Context): ActivityManager.MemoryInfo {
        val activityManager =
            context.getSystemService("activity") as ActivityManager
        val memoryInfo = ActivityManager.MemoryInfo()
        activityManager.getMemoryInfo(memoryInfo)
        return memoryInfo
    }

    fun isLowRamDevice(context: Context): Boolean {
        if (lowRamCache == null) {
            // Total bytes are divided down to decimal megabytes, so 2,900,000,000 bytes gives
            // 2900, which is below 3000 and counts as a low-RAM device.
            lowRamCache = getMemoryInfo(context).totalMem / 1000L / 1000L < 3000L
        }
        return lowRamCache!!
    }
}

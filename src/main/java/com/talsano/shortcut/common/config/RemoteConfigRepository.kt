/*
 * Serves Remote Config string and long values through one lazily created FirebaseRemoteConfig, and
 * caches each non-empty or non-zero value per key in concurrent maps. A read tries the cache
 * first, then the remote config, and falls back to the caller's default. The four flags are plain
 * mutable state for other code; no method here reads them.
 */
package com.talsano.shortcut.common.config

import android.text.TextUtils
import android.util.Log
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import java.util.concurrent.ConcurrentHashMap

object RemoteConfigRepository {

    var fetchEnabled = false

    var debugEnabled = false

    // Set by the splash screen around its one fetchAndActivate call.
    var fetched = false

    var fetching = false

    // ====================================================================================================================
    // Remote Config
    // ====================================================================================================================
    private val remoteConfigLazy: FirebaseRemoteConfig by lazy { FirebaseRemoteConfig.getInstance() }

    /**
     * The instance is obtained on the first call and reused after that.
     */
    fun getRemoteConfig(): FirebaseRemoteConfig {
        return remoteConfigLazy
    }

    // ====================================================================================================================
    // Caching
    // ====================================================================================================================
    private val stringCache = ConcurrentHashMap<String, String>()
    private val longCache = ConcurrentHashMap<String, Long>()

    fun getString(key: String, defaultValue: String): String {
        Log.d(TAG, "getString miss key $key")
        val cachedValue = stringCache[key]
        if (!TextUtils.isEmpty(cachedValue)) return cachedValue!!
        val value = getRemoteConfig().getString(key)
        // An empty value counts as unset, so it is neither cached nor returned, and the default is
        // used instead. Nothing clears the caches, so a cached key keeps its value for the life of
        // the process.
        if (!TextUtils.isEmpty(value)) {
            stringCache[key] = value
            return value
        }
        return defaultValue
    }

    fun getLong(key: String, defaultValue: Long): Long {
        Log.d(TAG, "getLong miss key $key")
        val cachedValue = longCache[key]
        // Zero counts as unset: a key set remotely to 0 with a default of 5 returns 5, and nothing
        // is cached.
        if (cachedValue != null && cachedValue != 0L) return cachedValue
        val value = getRemoteConfig().getLong(key)
        if (value != 0L) {
            longCache[key] = value
            return value
        }
        return defaultValue
    }

    private const val TAG = "RemoteConfigRepository"
}

package com.talsano.shortcut.common.utils

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson

/**
 * The app's key-value store: one SharedPreferences file for every flag, counter, timestamp and
 * string the screens keep, plus the shared Gson instance. The Application calls init once, in
 * onCreate, before anything reads or writes.
 */
object PrefsUtils {
    private const val FILE_NAME = "app_prefs"

    val gson: Gson = Gson()

    @Volatile
    private var store: SharedPreferences? = null

    fun init(context: Context) {
        if (store == null) {
            store = context.applicationContext.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE)
        }
    }

    private fun prefs(): SharedPreferences =
        store ?: throw IllegalStateException("PrefsUtils.init(context) was not called")

    fun getBoolean(key: String, defValue: Boolean): Boolean = prefs().getBoolean(key, defValue)

    fun putBoolean(key: String, value: Boolean) = prefs().edit().putBoolean(key, value).apply()

    fun getInt(key: String, defValue: Int): Int = prefs().getInt(key, defValue)

    fun putInt(key: String, value: Int) = prefs().edit().putInt(key, value).apply()

    fun getLong(key: String, defValue: Long): Long = prefs().getLong(key, defValue)

    fun putLong(key: String, value: Long) = prefs().edit().putLong(key, value).apply()

    fun getString(key: String, defValue: String = ""): String = prefs().getString(key, defValue) ?: defValue

    fun putString(key: String, value: String) = prefs().edit().putString(key, value).apply()

    fun remove(key: String) = prefs().edit().remove(key).apply()
}

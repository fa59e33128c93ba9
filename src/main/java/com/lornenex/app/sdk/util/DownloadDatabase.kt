package com.lornenex.app.sdk.util

import android.content.Context

/**
 * A small named key-value store (SharedPreferences) for Int, Long, Boolean and String values.
 */
class DownloadDatabase(context: Context, name: String) {
    private val prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE)

    operator fun get(key: String, default: Any): Any = prefs.all[key] ?: default

    fun put(key: String, value: Any) {
        val edit = prefs.edit()
        when (value) {
            is Int -> edit.putInt(key, value)
            is Long -> edit.putLong(key, value)
            is Boolean -> edit.putBoolean(key, value)
            else -> edit.putString(key, value.toString())
        }
        edit.apply()
    }
}

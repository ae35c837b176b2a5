package com.midero.homeschool.main

import android.content.Context
import android.content.SharedPreferences

/**
 * App-wide key/value store (one SharedPreferences file): login session, JWT, the stored user and
 * the verify-code counters. Writes commit at once, so call them off the main thread.
 */
object AppPreferences {
    private const val FILE_NAME = "app_preferences"

    private fun prefs(ctx: Context): SharedPreferences {
        return ctx.applicationContext.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE)
    }

    fun getString(ctx: Context, key: String, def: String? = null): String? {
        return prefs(ctx).getString(key, def)
    }

    fun putString(ctx: Context, key: String, value: String?): Boolean {
        return prefs(ctx).edit().putString(key, value).commit()
    }

    fun getInt(ctx: Context, key: String, def: Int): Int {
        return prefs(ctx).getInt(key, def)
    }

    fun putInt(ctx: Context, key: String, value: Int): Boolean {
        return prefs(ctx).edit().putInt(key, value).commit()
    }

    fun remove(ctx: Context, vararg keys: String): Boolean {
        val editor = prefs(ctx).edit()
        for (key in keys) {
            editor.remove(key)
        }
        return editor.commit()
    }
}

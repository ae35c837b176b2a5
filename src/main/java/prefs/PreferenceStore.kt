package prefs

import android.content.Context
import android.content.SharedPreferences

/**
 * Key/value settings in SharedPreferences files; "default" holds per-user data (cleared at logout),
 * other files (GLOBAL_USER_SETTING, AD_USER_DATA, ...) are named by the callers.
 */
object PreferenceStore {
    private const val DEFAULT_FILE = "default"

    private fun prefs(ctx: Context, file: String): SharedPreferences =
        ctx.applicationContext.getSharedPreferences(file, Context.MODE_PRIVATE)

    /** Reads a value of the default's type (Boolean, Int, Long, Float or String). */
    @Suppress("UNCHECKED_CAST")
    fun <T> get(ctx: Context, key: String, def: T, file: String = DEFAULT_FILE): T {
        val sp = prefs(ctx, file)
        if (!sp.contains(key)) {
            return def
        }
        return when (def) {
            is Boolean -> sp.getBoolean(key, def)
            is Int -> sp.getInt(key, def)
            is Long -> sp.getLong(key, def)
            is Float -> sp.getFloat(key, def)
            else -> sp.getString(key, def as String?)
        } as T
    }

    fun getString(ctx: Context, key: String, def: String?, file: String = DEFAULT_FILE): String? {
        return prefs(ctx, file).getString(key, def)
    }

    /** Stores by the value's type; other objects are stored as their string, null removes the key. */
    fun put(ctx: Context, key: String, value: Any?, file: String = DEFAULT_FILE) {
        val editor = prefs(ctx, file).edit()
        when (value) {
            null -> editor.remove(key)
            is Boolean -> editor.putBoolean(key, value)
            is Int -> editor.putInt(key, value)
            is Long -> editor.putLong(key, value)
            is Float -> editor.putFloat(key, value)
            else -> editor.putString(key, value.toString())
        }
        editor.apply()
    }

    fun putInt(ctx: Context, key: String, value: Int, file: String = DEFAULT_FILE) {
        prefs(ctx, file).edit().putInt(key, value).apply()
    }

    fun putBoolean(ctx: Context, key: String, value: Boolean, file: String = DEFAULT_FILE) {
        prefs(ctx, file).edit().putBoolean(key, value).apply()
    }

    fun putString(ctx: Context, key: String, value: String?, file: String = DEFAULT_FILE) {
        prefs(ctx, file).edit().putString(key, value).apply()
    }

    /** Clears the per-user file. */
    fun clear(ctx: Context, file: String = DEFAULT_FILE) {
        prefs(ctx, file).edit().clear().apply()
    }
}

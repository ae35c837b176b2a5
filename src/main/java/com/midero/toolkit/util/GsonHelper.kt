package com.midero.toolkit.util

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken

/**
 * Gson parsing that never throws: null, blank or malformed input, or a missing key, gives null.
 * The "key" overloads read one member of a JSON object first.
 */
object GsonHelper {
    @JvmStatic
    val gson: Gson = Gson()
    private val gsonWithNulls: Gson = GsonBuilder().serializeNulls().create()

    @JvmStatic
    fun <T> fromJson(clazz: Class<T>, json: String?): T? = parse { gson.fromJson(json, clazz) }

    @JvmStatic
    fun <T> fromJson(clazz: Class<T>, json: JsonElement?): T? = parse { gson.fromJson(json, clazz) }

    @JvmStatic
    fun <T> fromJson(clazz: Class<T>, json: String?, key: String): T? =
        fromJson(clazz, member(tree(json), key))

    @JvmStatic
    fun <T> fromJson(clazz: Class<T>, json: JsonElement?, key: String): T? =
        fromJson(clazz, member(json, key))

    @JvmStatic
    fun <T> fromJson(json: String?, type: TypeToken<T>): T? = parse { gson.fromJson<T>(json, type.type) }

    @JvmStatic
    fun <T> fromJson(json: JsonElement?, type: TypeToken<T>): T? = parse { gson.fromJson<T>(json, type.type) }

    @JvmStatic
    fun <T> fromJson(key: String, json: String?, type: TypeToken<T>): T? =
        fromJson(member(tree(json), key), type)

    @JvmStatic
    fun <T> fromJson(key: String, json: JsonElement?, type: TypeToken<T>): T? =
        fromJson(member(json, key), type)

    /** With [serializeNulls] true, null fields are written as JSON null instead of left out. */
    @JvmStatic
    fun toJson(obj: Any?, serializeNulls: Boolean): String =
        (if (serializeNulls) gsonWithNulls else gson).toJson(obj)

    @JvmStatic
    fun getBoolean(obj: JsonObject?, key: String, def: Boolean): Boolean =
        parse { obj?.get(key)?.takeIf { it.isJsonPrimitive }?.asBoolean } ?: def

    private fun tree(json: String?): JsonElement? = parse { JsonParser.parseString(json ?: return@parse null) }

    private fun member(json: JsonElement?, key: String): JsonElement? =
        if (json != null && json.isJsonObject) json.asJsonObject.get(key) else null

    private inline fun <T> parse(block: () -> T?): T? = try {
        block()
    } catch (e: RuntimeException) {
        null
    }
}

/** The member [key] as a string; [def] when absent, null or not a primitive. */
fun getString(obj: JsonObject?, key: String, def: String): String {
    val e = obj?.get(key)
    return if (e != null && e.isJsonPrimitive) e.asString else def
}

fun Any?.toJsonString(): String = GsonHelper.gson.toJson(this)

fun Any?.toJsonElement(): JsonElement = GsonHelper.gson.toJsonTree(this)

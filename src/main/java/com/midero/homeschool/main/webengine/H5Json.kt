package com.midero.homeschool.main.webengine

import com.google.gson.JsonObject
import com.midero.toolkit.util.toJsonElement

/** A JSON object built for a page: put(key, value) pairs, toString() gives the JSON text. */
class H5Json {
    private val json = JsonObject()

    fun put(key: String, value: Any?): H5Json {
        json.add(key, value.toJsonElement())
        return this
    }

    override fun toString(): String = json.toString()
}

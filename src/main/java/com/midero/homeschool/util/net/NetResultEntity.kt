/*
 * Maps a response body's code, data, error and message fields onto an entity filled by Gson. parse
 * returns a fresh entity when the result is null or Gson yields null, so code stays Int.MIN_VALUE
 * and isSuccess is false. The accessors turn data and error into plain strings.
 */
package com.midero.homeschool.util.net

import android.text.TextUtils
import com.google.gson.JsonElement
import com.google.gson.annotations.SerializedName
import com.midero.toolkit.util.GsonHelper
import com.midero.toolkit.util.toJsonString
import u6.HttpResult

class NetResultEntity private constructor() {
    /**
     * Int.MIN_VALUE stands for a missing code; success needs exactly 0.
     */
    @SerializedName("code")
    private var code = Int.MIN_VALUE

    @SerializedName("data")
    private var data: JsonElement? = null

    @SerializedName("error")
    private var error: JsonElement? = null

    @SerializedName("message")
    private var message: String? = null
    fun getCode(): Int {
        return code
    }

    val isSuccess: Boolean
        get() = code == 0

    fun getData(): JsonElement? {
        return data
    }

    val dataAsString: String
        get() = if (data == null || data!!.isJsonNull) {
            ""
        } else if (data!!.isJsonPrimitive) {
            // Primitive data comes back unquoted, e.g. JSON "abc" yields abc, while objects and
            // arrays are serialized back to JSON text.
            data!!.asString
        } else {
            data!!.toJsonString()
        }

    /**
     * "error" wins over "message" unless it is null or JSON null. Gson's asString throws if error
     * is an object or array.
     */
    val errorMessage: String
        get() = if (error != null && !error!!.isJsonNull) {
            error!!.asString
        } else if (message != null) {
            message!!
        } else {
            ""
        }

    fun hasError(): Boolean {
        // True only for a non-empty errorMessage, so an error of "" with no message counts as no
        // error.
        return !TextUtils.isEmpty(errorMessage)
    }

    companion object {
        fun parse(result: HttpResult?): NetResultEntity {
            if (result == null) return NetResultEntity()
            return GsonHelper.fromJson(NetResultEntity::class.java, result.body)
                ?: NetResultEntity()
        }
    }
}

package com.midero.homeschool.reading.model

import com.google.gson.JsonObject

/** A reading's evaluation: the SDK's result, the recording, the time used and where the server keeps it. */
class ReadResultBean {
    var result: JsonObject? = null
    var resultUrl: String? = null
    var usedTime: Long = 0
    var historyId: String? = null
    var recordId: String? = null
}

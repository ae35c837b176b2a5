package com.midero.homeschool.studytool.model

import com.google.gson.annotations.SerializedName

/**
 * A catalog entry of a Chinese-character book: level 1 = unit, deeper levels = lessons, each
 * with the characters it teaches.
 */
class CCCatalog {
    @SerializedName("_id")
    var id: String? = null
    var name: String? = null
    var level: Int = 0
    var words: List<String>? = null
}

package com.midero.homeschool.studytool.model

import com.google.gson.JsonElement

/**
 * The books on offer: options = {grade: {volume: {id: ccId}}}.
 */
class CCFilterData {
    var options: JsonElement? = null
}

package com.midero.homeschool.reading.model

/** Another user's reading of the same text, recommended to listen to. */
class RecommendItem {
    var id: String? = null
    var name: String? = null
    var score: Int = 0
    var audioUrl: String? = null
}

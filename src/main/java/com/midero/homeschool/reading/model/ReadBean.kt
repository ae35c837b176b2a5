package com.midero.homeschool.reading.model

import com.google.gson.JsonElement

/** One text of a content's reading list, as the server sends it. */
class ReadBean {
    var id: String? = null
    var title: String? = null
    /** The model reading. */
    var media: Media? = null
    /** The text may be read aloud and scored (我来读). */
    var isReading: Boolean? = null
    /** The text to read, line by line: the evaluation's reference. */
    var reading: List<String>? = null
    /** What the reading pages show (the text with its pinyin). */
    var pinyin: JsonElement? = null
    var studied: Boolean = false

    class Media {
        var url: String? = null
    }
}

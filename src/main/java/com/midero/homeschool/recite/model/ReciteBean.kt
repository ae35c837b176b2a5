package com.midero.homeschool.recite.model

import com.google.gson.JsonElement

/** A text to recite, as the server sends it. */
class ReciteBean {
    var id: String? = null
    var title: String? = null
    var author: String? = null
    /** The paragraphs shown for part select. */
    var contents: List<String>? = null
    /** The evaluation's reference text of each paragraph. */
    var reading: List<String>? = null
    var evaluate: Evaluate? = null
    /** What the recite pages show. */
    var pinyin: JsonElement? = null
    /** "part": recited by the paragraphs the user picks; anything else: the whole text. */
    var recite: String? = null
    var recited: Boolean = false

    class Evaluate {
        var paragraph: List<Int>? = null
    }
}

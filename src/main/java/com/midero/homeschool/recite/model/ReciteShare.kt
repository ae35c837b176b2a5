package com.midero.homeschool.recite.model

/** What the recite screens share: the content, the text being recited and the paragraphs picked. */
class ReciteShare {
    var learningListId: String? = null
    var contentId: String? = null
    var reciteBean: ReciteBean? = null
    val partList: MutableList<Int> = ArrayList()
}

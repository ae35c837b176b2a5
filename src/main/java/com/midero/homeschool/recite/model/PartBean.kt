package com.midero.homeschool.recite.model

/** One paragraph on the part select list. */
class PartBean {
    var content: String? = null
    var checked = false
}

package com.midero.homeschool.feedbackcenter.bean

/**
 * What a feedback is about: the input type (3 = micro-lesson video), the product and sales pack, whether the item
 * was playable (showType 1) or locked (0), and the item's name.
 */
class FAQPreBean {
    var inputType: Int = 0
    var productId: String? = null
    var salesPackType: String? = null
    var showType: Int = 0
    var cellName: String? = null
}

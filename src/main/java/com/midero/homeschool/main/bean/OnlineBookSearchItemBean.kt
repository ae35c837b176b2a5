package com.midero.homeschool.main.bean

/**
 * One row of the search result list: a category title, a book, a "more in this category" row or
 * the contact footer. type is also the row's view type.
 */
class OnlineBookSearchItemBean {
    var type: Int = ITEM_TYPE_BOOK
    var categoryId: String? = null
    var categoryName: String? = null
    var count: Int = 0
    var onlineBookBean: OnlineBookBean? = null

    companion object {
        const val ITEM_TYPE_BOOK = 0
        const val ITEM_TYPE_TITLE = 1
        const val ITEM_TYPE_MORE_INFO = 2
        const val ITEM_TYPE_FOOTERINFO = 3
    }
}

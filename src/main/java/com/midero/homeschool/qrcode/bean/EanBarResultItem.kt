package com.midero.homeschool.qrcode.bean

import com.midero.homeschool.main.bean.OnlineBookBean

/**
 * One row of the scan result list: a section header (type 0, name) or a book (type 1, book).
 */
class EanBarResultItem {
    var type: Int = 0
    var name: String? = null
    var book: OnlineBookBean? = null
}

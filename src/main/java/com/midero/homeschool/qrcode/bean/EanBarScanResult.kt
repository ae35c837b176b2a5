package com.midero.homeschool.qrcode.bean

import com.midero.homeschool.main.bean.OnlineBookBean

/**
 * Materials found for a scanned EAN-13 code: the current edition(s) and earlier ones. The server
 * lists only materials the code is authorised for, so an unknown code comes back empty.
 */
class EanBarScanResult {
    var currentProducts: List<OnlineBookBean>? = null
    var previousProducts: List<OnlineBookBean>? = null

    fun isEmpty(): Boolean = currentProducts.isNullOrEmpty() && previousProducts.isNullOrEmpty()
}

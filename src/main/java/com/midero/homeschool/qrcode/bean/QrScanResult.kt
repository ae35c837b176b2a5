package com.midero.homeschool.qrcode.bean

/**
 * What a scanned QR code resolves to: a page to open (url), or a product (productId with its
 * categoryType, which picks the product page).
 */
class QrScanResult {
    var url: String? = null
    var productId: String? = null
    var categoryType: Int = 0
}

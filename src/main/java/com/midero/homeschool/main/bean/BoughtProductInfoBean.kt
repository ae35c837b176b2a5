package com.midero.homeschool.main.bean

/**
 * Purchased (or recently used) products: each item holds the product and the sales pack it came
 * with.
 */
class BoughtProductInfoBean {
    var products: ArrayList<BoughtItemInfo>? = null

    class BoughtItemInfo {
        var product: OnlineBookBean? = null
        var salesPackType: String? = null
        var salesPackContentType: String? = null
        var isThirdpartyVideo: Boolean = false
    }
}

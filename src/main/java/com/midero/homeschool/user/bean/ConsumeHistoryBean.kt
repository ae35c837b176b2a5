package com.midero.homeschool.user.bean

/**
 * data of the consume-history request: the coin payments of the user.
 */
class ConsumeHistoryBean {
    var trades: ArrayList<TradesBean>? = null

    class TradesBean {
        var payCoins: String? = null
        var content: String? = null
        var validTimeShowStr: String? = null
        // milliseconds
        var createdAt: Long = 0
        var tradeId: String? = null
        var fromPlatform: String? = null
        // 0 = paid from the coin balance
        var payMethod: Int = 0
    }
}

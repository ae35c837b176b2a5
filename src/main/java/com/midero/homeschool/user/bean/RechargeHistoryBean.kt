package com.midero.homeschool.user.bean

/**
 * data of the recharge-history request: the orders of the user.
 */
class RechargeHistoryBean {
    var orders: ArrayList<Order>? = null

    class Order {
        var payMoney: String? = null
        var content: String? = null
        // milliseconds
        var createdAt: Long = 0
        var uuid: String? = null
        var fromPlatform: String? = null
        var totalAmount: Int = 0
        var paymentSpText: String? = null
        // 3 = H5 order
        var type: Int = 0
    }
}

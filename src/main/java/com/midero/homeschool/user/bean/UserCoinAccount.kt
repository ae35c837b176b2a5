package com.midero.homeschool.user.bean

/**
 * data of the coin-account request.
 */
class UserCoinAccount {
    var displayCoins: String? = null
}

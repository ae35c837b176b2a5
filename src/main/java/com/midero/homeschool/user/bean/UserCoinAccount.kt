package com.midero.homeschool.user.bean

import java.math.BigDecimal

/**
 * data of the coin-account request.
 */
class UserCoinAccount {
    var displayCoins: String? = null

    companion object {
        /** Coins are counted in fen: 200 shows as "2", 250 as "2.5". */
        fun formatDisplayCoins(coins: Int): String = BigDecimal(coins).movePointLeft(2).stripTrailingZeros().toPlainString()
    }
}

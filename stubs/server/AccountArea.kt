// Stand-in server requests of the account area (wallet, coupons, VIP codes): state in memory,
// filled by the tests' own calls. No payment is taken: coins only come from recharge orders a
// test records, and a VIP code works only if a test handed it to the server.
package server

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import java.math.BigDecimal
import java.time.LocalDate
import java.util.UUID

class AccountArea : StandInServer.Area {
    private class Wallet {
        var coins = 0                          // in fen
        val orders = JsonArray()
        val trades = JsonArray()
        val coupons = ArrayList<JsonObject>()
    }

    private val wallets = HashMap<String, Wallet>()   // by phone
    private val vipCodes = HashSet<String>()

    private fun wallet(phone: String) = wallets.getOrPut(phone) { Wallet() }

    private fun yuan(fen: Int) = BigDecimal(fen).movePointLeft(2).stripTrailingZeros().toPlainString()

    /** Records a paid recharge order of [fen] for [phone]; its coins go to the balance. [type] 3 is an H5 order. */
    @Synchronized
    fun recharge(phone: String, fen: Int, content: String, type: Int = 1) = wallet(phone).let { w ->
        w.coins += fen
        w.orders.add(JsonObject().apply {
            addProperty("payMoney", yuan(fen)); addProperty("content", content)
            addProperty("createdAt", System.currentTimeMillis()); addProperty("uuid", UUID.randomUUID().toString())
            addProperty("fromPlatform", "Android"); addProperty("totalAmount", fen)
            addProperty("paymentSpText", "微信支付"); addProperty("type", type)
        })
    }

    /** Spends [fen] coins of [phone]'s balance on [content]; false when the balance is too low. */
    @Synchronized
    fun consume(phone: String, fen: Int, content: String, validTime: String = ""): Boolean = wallet(phone).let { w ->
        if (w.coins < fen) return false
        w.coins -= fen
        w.trades.add(JsonObject().apply {
            addProperty("payCoins", yuan(fen)); addProperty("content", content); addProperty("validTimeShowStr", validTime)
            addProperty("createdAt", System.currentTimeMillis()); addProperty("tradeId", UUID.randomUUID().toString())
            addProperty("fromPlatform", "Android"); addProperty("payMethod", 0)
        })
        true
    }

    /** Gives [phone] a coupon worth [value] [unit], valid until [expireDate] (yyyy-MM-dd) included. */
    @Synchronized
    fun addCoupon(phone: String, title: String, value: String, unit: String, expireDate: String) {
        val w = wallet(phone)
        w.coupons.add(JsonObject().apply {
            addProperty("id", w.coupons.size + 1); addProperty("card_title", title); addProperty("card_type", 2)
            addProperty("card_use_scope", "全部商品"); addProperty("expire_date", expireDate)
            addProperty("card_least_cost", "0"); addProperty("card_value", value); addProperty("unit", unit)
        })
    }

    /** Makes [code] redeemable once. */
    @Synchronized
    fun addVipCode(code: String) {
        vipCodes.add(code)
    }

    @Synchronized
    override fun route(s: StandInServer, ex: HttpExchange, call: String, p: Map<String, String>): Any? = when (call) {
        "GET /api/payment/coin-account" -> JsonObject().apply { addProperty("displayCoins", yuan(wallet(s.auth(ex).phone).coins)) }
        "GET /api/payment/orders" -> JsonObject().apply { add("orders", wallet(s.auth(ex).phone).orders) }
        "GET /api/payment/trades" -> JsonObject().apply { add("trades", wallet(s.auth(ex).phone).trades) }
        "GET /api/payment/coupons" -> wallet(s.auth(ex).phone).coupons.partition {
            !LocalDate.parse(it.get("expire_date").asString).isBefore(LocalDate.now())
        }.let { (effective, expired) ->
            JsonObject().apply {
                add("effective", JsonArray().apply { effective.forEach { add(it) } })
                add("expired", JsonArray().apply { expired.forEach { add(it) } })
            }
        }
        "POST /api/vip/code" -> s.auth(ex).let { u ->
            if (!vipCodes.remove(s.need(p, "code"))) throw StandInServer.Fail(1101, "兑换码无效或已使用")
            u.vip = true
            JsonObject().apply { addProperty("success", true) }
        }
        else -> null
    }
}

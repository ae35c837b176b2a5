/*
 * Shows the details of one recharge order, using the rows, time formatting and balance area of
 * DealDetailAct. start puts the order into a bundle under "__DATA" and has ARouter open the route
 * declared on this class, which is in the "needLogin" group. onCreate sets the page title and
 * balance hint, then reads that extra and adds one labelled row per order field.
 */
package com.midero.homeschool.user.ui.activity

import android.os.Bundle
import android.widget.TextView
import com.alibaba.android.arouter.facade.annotation.Route
import com.midero.homeschool.R
import com.midero.homeschool.user.bean.RechargeHistoryBean
import com.midero.homeschool.user.bean.UserCoinAccount
import com.alibaba.android.arouter.launcher.ARouter

@Route(path = "/needLogin/myAccountRechargeDetail", group = "needLogin")
class RechargeDealDetailAct : DealDetailAct() {

    private fun fillDetails() {
        // Without the extra the page keeps only its titles and no rows are added.
        val data = intent.getParcelableExtra<RechargeHistoryBean.Order>("__DATA") ?: return
        findViewById<TextView>(R.id.myAccountBalanceView).text = data.payMoney
        // content, uuid and fromPlatform must be non-null here, while paymentSpText falls back to
        // an empty string.
        addDetailText(getString(R.string.deal_content_str), data.content!!)
        addDetailText(getString(R.string.deal_date_str), formatTime(data.createdAt))
        addDetailText(getString(R.string.deal_order_number_str), data.uuid!!)
        addDetailText(getString(R.string.deal_order_from_platform_str), data.fromPlatform!!)
        // The total amount is formatted with formatDisplayCoins, while payMoney is shown as
        // received.
        addDetailText(getString(R.string.deal_total_price_str), UserCoinAccount.formatDisplayCoins(data.totalAmount))
        addDetailText(getString(R.string.deal_pay_way_str), data.paymentSpText ?: "")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setPageTitle(getString(R.string.recharge_deal_detail_str))
        setBalanceHint(getString(R.string.recharge_deal_detail_pay_str))
        fillDetails()
    }

    companion object {

        fun start(bean: RechargeHistoryBean.Order) {
            val bundle = Bundle()
            // This key must match the one fillDetails reads.
            bundle.putParcelable("__DATA", bean)
            ARouter.getInstance().build("/needLogin/myAccountRechargeDetail").with(bundle).navigation()
        }
    }
}

/*
 * Detail page for one consume trade, built on DealDetailAct's layout and helpers. start stores the
 * TradesBean in a bundle under "__DATA" and routes here by path. onCreate sets the title and
 * balance hint, then showTradeDetail reads the bean back and adds labelled rows one by one through
 * addDetailText.
 */
package com.midero.homeschool.user.ui.activity

import android.os.Bundle
import android.text.TextUtils
import android.widget.TextView
import com.alibaba.android.arouter.facade.annotation.Route
import com.alibaba.android.arouter.launcher.ARouter
import com.midero.homeschool.R
import com.midero.homeschool.user.bean.ConsumeHistoryBean

@Route(group = "needLogin", path = "/needLogin/myAccountConsumeDetail")
class ConsumeDealDetailAct : DealDetailAct() {
    private fun showTradeDetail() {
        // The key must match the one start uses; a missing extra returns before any row is added,
        // leaving only the title and hint.
        val bean = intent.getParcelableExtra<ConsumeHistoryBean.TradesBean>("__DATA") ?: return
        findViewById<TextView>(R.id.myAccountBalanceView).text = bean.payCoins
        var label = getString(R.string.deal_content_str)
        // content, tradeId and fromPlatform are force-unwrapped, so a null in any of them throws
        // while the page is being built.
        addDetailText(label, bean.content!!)
        val validDateStr = bean.validTimeShowStr
        // The valid-date row appears only for a non-empty string, so the date row moves up when it
        // is absent.
        if (!TextUtils.isEmpty(validDateStr)) {
            label = getString(R.string.valid_date_str)
            addDetailText(label, validDateStr!!)
        }
        label = getString(R.string.deal_date_str)
        addDetailText(label, formatTime(bean.createdAt))
        label = getString(R.string.deal_order_number_str)
        addDetailText(label, bean.tradeId!!)
        label = getString(R.string.deal_order_from_platform_str)
        addDetailText(label, bean.fromPlatform!!)
        // A payMethod of 0 adds a pay-way row whose value is the literal 余额 followed by payCoins;
        // any other value adds no such row.
        if (bean.payMethod == 0) {
            label = getString(R.string.deal_pay_way_str)
            addDetailText(label, "余额 ${bean.payCoins}")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val title = getString(R.string.consume_deal_detail_str)
        setPageTitle(title)
        val balanceHint = getString(R.string.consume_deal_detail_pay_str)
        setBalanceHint(balanceHint)
        showTradeDetail()
    }

    companion object {
        fun start(trade: ConsumeHistoryBean.TradesBean) {
            val bundle = Bundle()
            bundle.putParcelable("__DATA", trade)
            ARouter.getInstance().build("/needLogin/myAccountConsumeDetail").with(bundle).navigation()
        }
    }
}

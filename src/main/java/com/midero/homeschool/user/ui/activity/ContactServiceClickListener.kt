package com.midero.homeschool.user.ui.activity

import android.view.View
import customerservice.ServiceChatLauncher

/** The "联系客服" link of the deal details: opens the service chat. */
class ContactServiceClickListener : View.OnClickListener {
    override fun onClick(v: View) {
        ServiceChatLauncher.launch(v.context, "", "我的账户", "我的账户-交易详情-联系客服")
    }
}

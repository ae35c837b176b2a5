package com.midero.homeschool.user.ui.fragment

import android.view.View
import customerservice.ServiceChatLauncher

/** The "online customer service" link in the code help text of the login forms: opens the service chat. */
class CustomerServiceSpan : BaseLoginFragment.ColoredClickableSpan() {
    override fun onClick(widget: View) {
        ServiceChatLauncher.launch(widget.context, "", "登录", "登录-收不到验证码-在线客服")
    }
}

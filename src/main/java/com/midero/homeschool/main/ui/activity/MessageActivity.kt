/*
 * Shows the notifications page, reached through the ARouter path "/needLogin/message" in group
 * "needLogin". openMessage navigates there with an empty bundle, and onCreate only sets the layout
 * and title.
 */
package com.midero.homeschool.main.ui.activity

import android.os.Bundle
import com.alibaba.android.arouter.facade.annotation.Route
import com.alibaba.android.arouter.launcher.ARouter
import com.midero.homeschool.BaseActivity
import com.midero.homeschool.R

@Route(path = "/needLogin/message", group = "needLogin")
class MessageActivity : BaseActivity() {

    companion object {

        fun openMessage() {
            val bundle = Bundle()
            // This path must match the @Route path on this class, or navigation will not reach it.
            ARouter.getInstance().build("/needLogin/message").with(bundle).navigation()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_message)
        setPageTitle("通知")
    }
}

package com.midero.homeschool.helpcenter

import com.midero.homeschool.BaseActivity
import com.midero.homeschool.main.ui.activity.WebViewActivity
import com.midero.homeschool.system.AppConfig

/**
 * The help centre. Its pages are web pages on the app's server, shown in WebViewActivity.
 */
class HelpActivity private constructor() {
    companion object {
        fun start(activity: BaseActivity, help: HelpEnum) {
            WebViewActivity.startWithUrl(
                activity,
                AppConfig.getServerHost() + "/page/help?topic=" + help.topic
            )
        }
    }
}

package com.midero.homeschool.feedbackcenter.activity

import android.net.Uri
import com.midero.homeschool.BaseActivity
import com.midero.homeschool.feedbackcenter.bean.FAQPreBean
import com.midero.homeschool.main.ui.activity.WebViewActivity
import com.midero.homeschool.system.AppConfig

/**
 * The FAQ / feedback centre for one item. Like the help centre, it is a page on the app's server, shown in
 * WebViewActivity; the item is passed as query parameters.
 */
class FAQFeedbackActivity private constructor() {
    companion object {
        fun launch(activity: BaseActivity, preBean: FAQPreBean) {
            val url = Uri.parse(AppConfig.getServerHost() + "/page/faq-feedback").buildUpon()
                .appendQueryParameter("inputType", preBean.inputType.toString())
                .appendQueryParameter("productId", preBean.productId ?: "")
                .appendQueryParameter("salesPackType", preBean.salesPackType ?: "")
                .appendQueryParameter("showType", preBean.showType.toString())
                .appendQueryParameter("cellName", preBean.cellName ?: "")
                .build().toString()
            WebViewActivity.startWithUrl(activity, url)
        }
    }
}

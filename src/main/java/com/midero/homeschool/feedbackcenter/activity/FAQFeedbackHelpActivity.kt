/*
 * Opens a help URL in this WebViewActivity subclass. The URL goes into an OpenNewWebPage
 * description, which is passed as a parcelable under the _DATA key.
 */
package com.midero.homeschool.feedbackcenter.activity

import android.os.Bundle
import com.midero.homeschool.BaseActivity
import com.midero.homeschool.main.ui.activity.WebViewActivity
import com.midero.homeschool.main.webengine.WebViewContract
import com.midero.homeschool.util.ActivityNavigator

/** The help page of a FAQ label, shown as a web page. */
class FAQFeedbackHelpActivity : WebViewActivity() {
    companion object {
        fun start(activity: BaseActivity, url: String) {
            val page = WebViewContract.OpenNewWebPage()
            page.url = url
            // Set to false explicitly rather than left to the description's default.
            page.closeLoadAnimByH5 = false
            ActivityNavigator.startActivity(activity, FAQFeedbackHelpActivity::class.java, Bundle().apply { putParcelable("_DATA", page) })
        }
    }
}

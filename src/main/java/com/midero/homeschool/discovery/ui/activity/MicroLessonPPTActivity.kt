/*
 * Opens a WebViewActivity subclass for micro-lesson slides, passing the page request as a
 * Parcelable under "_DATA". The request's refresh flag selects the request code, and clozeLastPage
 * is forwarded unchanged.
 */
package com.midero.homeschool.discovery.ui.activity

import android.os.Bundle

import com.midero.homeschool.BaseActivity
import com.midero.homeschool.main.ui.activity.WebViewActivity
import com.midero.homeschool.main.webengine.WebViewContract
import com.midero.homeschool.main.webengine.WebViewHelper
import com.midero.homeschool.util.ActivityNavigator

class MicroLessonPPTActivity: WebViewActivity() {

    companion object {
        fun startActivity(activity: BaseActivity, openNewWebPage: WebViewContract.OpenNewWebPage) {
            val bundle = Bundle()
            bundle.putParcelable("_DATA", openNewWebPage)
            val clozeLastPage = openNewWebPage.clozeLastPage
            // With refresh set, the launch uses WebViewHelper.REQUEST_REFRESH so the caller can
            // match the result. Otherwise the request code is -1.
            if (openNewWebPage.refresh) {
                ActivityNavigator.startActivity(activity, MicroLessonPPTActivity::class.java, bundle, WebViewHelper.REQUEST_REFRESH, clozeLastPage = clozeLastPage)
            } else {
                ActivityNavigator.startActivity(activity, MicroLessonPPTActivity::class.java, bundle, -1, clozeLastPage = clozeLastPage)
            }
        }
    }
}

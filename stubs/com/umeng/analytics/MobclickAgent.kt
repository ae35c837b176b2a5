// Stand-in for Umeng analytics (com.umeng.analytics.MobclickAgent, not served): page views are
// only written to the log.
package com.umeng.analytics

import android.util.Log

object MobclickAgent {
    @JvmStatic
    fun onPageStart(page: String) {
        Log.d("MobclickAgent", "onPageStart $page")
    }

    @JvmStatic
    fun onPageEnd(page: String) {
        Log.d("MobclickAgent", "onPageEnd $page")
    }
}

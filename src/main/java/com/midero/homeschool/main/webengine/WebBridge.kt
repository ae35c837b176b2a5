package com.midero.homeschool.main.webengine

import android.webkit.JavascriptInterface
import com.google.gson.JsonObject
import com.midero.toolkit.util.GsonHelper

/**
 * The object a page calls as `window.AppBridge` (added to every CustomWebView when it is built, so
 * it is there before the first page loads). Until a WebViewHelper attaches to the view, the calls
 * are answered with "" and otherwise dropped.
 *
 * passDataToApp runs on the bridge's thread and answers the page with the handler's string.
 * The page's side: `AppBridge.passDataToApp(code[, json])`, `AppBridge.setTitleInfo(json)`,
 * `AppBridge.setOnResumeRefreshH5(bool)`, `AppBridge.openNewWebPage(json)`. Messages from the app
 * reach the page's `window.onAppMessage(code, data)` (see WebViewHelper.sendMessage).
 */
class WebBridge {
    @Volatile
    private var helper: WebViewHelper? = null

    fun attach(helper: WebViewHelper) {
        this.helper = helper
    }

    /** [data] is a JSON object text; anything else (none, blank, not an object) arrives as null. */
    @JavascriptInterface
    fun passDataToApp(what: Int, data: String?): String {
        val json = GsonHelper.fromJson(JsonObject::class.java, data)
        return helper?.onPassDataToApp(what, json) ?: ""
    }

    /** A code without data. */
    @JavascriptInterface
    fun passDataToApp(what: Int): String = passDataToApp(what, null)

    @JavascriptInterface
    fun setTitleInfo(json: String?) {
        helper?.onTitleInfo(GsonHelper.fromJson(WebViewContract.WebTitleInfo::class.java, json))
    }

    @JavascriptInterface
    fun setOnResumeRefreshH5(refresh: Boolean) {
        helper?.onResumeRefreshH5(refresh)
    }

    /** Opens another page in WebViewActivity; [json] holds WebViewContract.OpenNewWebPage's fields. */
    @JavascriptInterface
    fun openNewWebPage(json: String?) {
        val page = GsonHelper.fromJson(WebViewContract.OpenNewWebPage::class.java, json) ?: return
        helper?.onOpenNewWebPage(page)
    }

    companion object {
        const val NAME = "AppBridge"
    }
}

package com.midero.homeschool.main.webengine

import android.content.Intent
import android.graphics.Bitmap
import android.os.Looper
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.google.gson.JsonObject
import com.midero.homeschool.BaseActivity
import com.midero.homeschool.main.ui.activity.WebViewActivity
import com.midero.homeschool.main.ui.view.CustomWebView
import org.json.JSONObject

/**
 * Joins a CustomWebView to the screen that hosts it: loads pages, passes the page's bridge calls to
 * the screen's IEventUIHandler, reports load progress, sends messages to the page, and ties the
 * view to the activity's lifecycle.
 */
class WebViewHelper(private val activity: BaseActivity, private val webView: CustomWebView) {
    @Volatile
    private var eventUIHandler: WebViewContract.IEventUIHandler? = null
    private var pageLoadListener: WebViewContract.PageLoadListener? = null

    /** Set when the screen is left (or a page opened with refresh returns); read once by hasPendingRefresh. */
    private var pendingRefresh = false

    init {
        webView.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                eventUIHandler?.onPageStartedLoad(url)
            }

            override fun onPageFinished(view: WebView, url: String) {
                eventUIHandler?.onPageFinishedLoad(url)
            }
        }
        webView.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView, newProgress: Int) {
                pageLoadListener?.onProgressChanged(newProgress)
            }

            override fun onReceivedTitle(view: WebView, title: String?) {
                pageLoadListener?.onReceivedTitle(title ?: "")
            }
        }
        webView.bridge.attach(this)
        activity.lifecycle.addObserver(webView)
        activity.lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onPause(owner: LifecycleOwner) {
                pendingRefresh = true
            }
        })
    }

    fun setEventUIHandler(handler: WebViewContract.IEventUIHandler?) {
        eventUIHandler = handler
    }

    fun setPageLoadListener(listener: WebViewContract.PageLoadListener?) {
        pageLoadListener = listener
    }

    /** A null or empty url loads nothing. */
    fun loadUrl(url: String?, headers: Map<String, String>? = null) {
        if (url.isNullOrEmpty()) return
        if (headers.isNullOrEmpty()) webView.loadUrl(url) else webView.loadUrl(url, headers)
    }

    /**
     * Calls the page's `window.onAppMessage(code, data)` with [json] as a string ("" for none), if the
     * page defines it. From another thread the call is posted to the main thread.
     */
    fun sendMessage(what: Int, json: String) {
        val script = "typeof window.$WEB_RECEIVER === 'function' && window.$WEB_RECEIVER($what, ${JSONObject.quote(json)})"
        if (Looper.myLooper() == Looper.getMainLooper()) {
            webView.evaluateJavascript(script, null)
        } else {
            activity.uiHandler().post { webView.evaluateJavascript(script, null) }
        }
    }

    /** True once after the screen came back from being left; reading it clears it. */
    fun hasPendingRefresh(): Boolean {
        val pending = pendingRefresh
        pendingRefresh = false
        return pending
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == REQUEST_REFRESH) pendingRefresh = true
    }

    internal fun onPassDataToApp(what: Int, data: JsonObject?): String =
        eventUIHandler?.passDataToApp(what, data) ?: ""

    internal fun onTitleInfo(info: WebViewContract.WebTitleInfo?) {
        activity.uiHandler().post { eventUIHandler?.setTitleInfo(info) }
    }

    internal fun onResumeRefreshH5(refresh: Boolean) {
        activity.uiHandler().post { eventUIHandler?.setOnResumeRefreshH5(refresh) }
    }

    internal fun onOpenNewWebPage(page: WebViewContract.OpenNewWebPage) {
        activity.uiHandler().post { WebViewActivity.start(activity, page) }
    }

    companion object {
        /** The page function that receives the app's messages. */
        const val WEB_RECEIVER = "onAppMessage"

        /** Request code of a page opened with refresh (WebViewActivity.start). */
        const val REQUEST_REFRESH = 1008
    }
}

package com.midero.homeschool.main.ui.view

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.midero.homeschool.main.webengine.WebBridge

/**
 * The app's web view: JavaScript and DOM storage on, pages open inside it, and the page bridge
 * (WebBridge, `window.AppBridge`) present from the start. As a lifecycle observer it resumes,
 * pauses and finally destroys itself with its owner.
 */
@SuppressLint("SetJavaScriptEnabled", "JavascriptInterface")
class CustomWebView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : WebView(context, attrs), DefaultLifecycleObserver {

    val bridge = WebBridge()

    private var destroyed = false

    init {
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        webViewClient = WebViewClient()
        addJavascriptInterface(bridge, WebBridge.NAME)
    }

    override fun onResume(owner: LifecycleOwner) {
        if (!destroyed) onResume()
    }

    override fun onPause(owner: LifecycleOwner) {
        if (!destroyed) onPause()
    }

    /** Destroys the view once; later events (it may observe more than one owner) do nothing. */
    override fun onDestroy(owner: LifecycleOwner) {
        if (destroyed) return
        destroyed = true
        destroy()
    }

    companion object {
        /** [color] as "#RRGGBB" or "#AARRGGBB". */
        @JvmStatic
        fun applyBackground(view: CustomWebView, color: String) {
            view.setBackgroundColor(Color.parseColor(color))
        }
    }
}

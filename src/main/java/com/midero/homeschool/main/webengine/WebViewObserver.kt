/*
 * Ties a CustomWebView to a lifecycle owner: resume and pause are forwarded to it, and on destroy
 * it is destroyed and dropped, so later events do nothing.
 */
package com.midero.homeschool.main.webengine

import androidx.annotation.Keep
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.OnLifecycleEvent
import com.midero.homeschool.main.ui.view.CustomWebView

@Keep
class WebViewObserver(var webView: CustomWebView?) : LifecycleObserver {

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    fun onResume(owner: LifecycleOwner) {
        webView?.onResume()
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    fun onPause(owner: LifecycleOwner) {
        webView?.onPause()
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun onDestroy(owner: LifecycleOwner) {
        webView?.destroy()
        // Cleared so the observer keeps no reference to the destroyed view.
        webView = null
    }
}

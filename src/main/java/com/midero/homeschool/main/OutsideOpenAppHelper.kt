package com.midero.homeschool.main

import com.alibaba.android.arouter.launcher.ARouter
import com.midero.homeschool.BaseActivity
import com.midero.homeschool.main.ui.activity.WebViewActivity
import event.DeepLinkEvent
import org.greenrobot.eventbus.EventBus

/**
 * Opens what an outside link asked for when the app was started through it: the data Uri of the
 * activity's intent, else the link that WelcomeActivity posted (DeepLinkEvent), is handled once
 * (then cleared). A web link opens in WebViewActivity, an app link goes to its ARouter route.
 */
object OutsideOpenAppHelper {

    fun handle(activity: BaseActivity) {
        val uri = activity.intent?.data?.also { activity.intent.data = null }
            ?: EventBus.getDefault().removeStickyEvent(DeepLinkEvent::class.java)?.uri ?: return
        val scheme = uri.scheme ?: return
        if (scheme == "http" || scheme == "https") {
            WebViewActivity.startWithUrl(activity, uri.toString())
        } else if (!uri.path.isNullOrEmpty()) {
            ARouter.getInstance().build(uri).navigation(activity)
        }
    }
}

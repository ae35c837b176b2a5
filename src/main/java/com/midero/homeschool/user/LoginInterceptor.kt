package com.midero.homeschool.user

import android.content.Context
import android.os.Bundle
import com.alibaba.android.arouter.facade.Postcard
import com.alibaba.android.arouter.facade.annotation.Interceptor
import com.alibaba.android.arouter.facade.callback.InterceptorCallback
import com.alibaba.android.arouter.facade.template.IInterceptor
import com.alibaba.android.arouter.launcher.ARouter

/**
 * Pages of the route group "needLogin" need a signed-in user. Without one the navigation stops and
 * the login page opens instead, with the original extras, AROUTE_PATH = the requested path and the
 * NEED_TO_TARGET_UI_AFTER_LOGIN mark, so that LoginActivity goes on to the path after login.
 */
@Interceptor(priority = 1, name = "needLogin")
class LoginInterceptor : IInterceptor {
    override fun init(context: Context) {
    }

    override fun process(postcard: Postcard, callback: InterceptorCallback) {
        if ("needLogin" != postcard.group || UserBiz.getInstance().isLoggedIn()) {
            callback.onContinue(postcard)
            return
        }
        callback.onInterrupt(IllegalStateException("login required: " + postcard.path))
        val extras = Bundle(postcard.extras ?: Bundle())
        extras.putString("AROUTE_PATH", postcard.path)
        extras.putString("NEED_TO_TARGET_UI_AFTER_LOGIN", "NEED_TO_TARGET_UI_AFTER_LOGIN")
        ARouter.getInstance().build("/me/login").with(extras).navigation()
    }
}

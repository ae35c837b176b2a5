/*
 * Hosts a web page inside a pull-refresh container and exchanges numbered messages with it through
 * WebViewHelper. onCreateContentView builds the binding and the helper and resets the loaded flag.
 * onGlobalLayoutComplete then attaches the lifecycle observer, the looping loading animation, the
 * page-event handler and the scroll listener. onResume loads the URL the first time and otherwise
 * sends message 60 carrying fresh WebBaseData.
 */
package com.midero.homeschool.main.ui.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.airbnb.lottie.LottieCompositionFactory
import com.airbnb.lottie.LottieDrawable
import com.google.gson.JsonObject
import com.midero.homeschool.main.bean.WebBaseData
import com.midero.homeschool.main.webengine.WebViewContract
import com.midero.homeschool.main.webengine.WebViewHelper
import com.midero.homeschool.system.AppConfig
import com.midero.homeschool.user.bean.UserInfo
import com.midero.homeschool.view.PullRefreshView
import com.midero.toolkit.util.GsonHelper
import app.viewbinding.TabWrongBookBinding

class TabMyWrongBookFragment(tabId: Int = 5) : BaseTabFragment(tabId) {
    lateinit var vBinding: TabWrongBookBinding
    /**
     * The URL loads on the first resume of each view. Later resumes push freshly generated
     * WebBaseData to the page instead of reloading it.
     */
    private var loaded = false
    /**
     * Created with each view in onCreateContentView, for that view's web view.
     */
    private lateinit var webViewHelper: WebViewHelper

    override fun onCreateContentView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        vBinding = TabWrongBookBinding.inflate(inflater, container, false)
        webViewHelper = WebViewHelper(getBaseActivity(), vBinding.webContent)
        loaded = false
        // Pull-to-refresh starts disabled, although the scroll listener still drives the loading
        // animation.
        vBinding.refreshView.setRefreshEnabled(false)
        return vBinding.root
    }

    override fun onGlobalLayoutComplete() {
        super.onGlobalLayoutComplete()
        // The web view observes this fragment's lifecycle from here on.
        lifecycle.addObserver(vBinding.webContent)
        vBinding.loadingView.setRepeatCount(LottieDrawable.INFINITE)
        // The composition loads asynchronously from assets and is set once ready, so the view may
        // show no animation at first.
        LottieCompositionFactory.fromAsset(getBaseActivity(), "AeAnimation/LoadingHula.json").addListener {
            vBinding.loadingView.setComposition(it)
        }
        webViewHelper.setEventUIHandler(object : WebViewContract.IEventUIHandler {
            // Returns an empty string for every code; codes other than 113 and 64 have no effect.
            override fun passDataToApp(code: Int, json: JsonObject?): String {
                when (code) {
                    113 -> {
                        // After mainViewModel reloads, message 50 sends a freshly generated
                        // WebBaseData as JSON.
                        mainViewModel.reload(getBaseActivity()) {
                            webViewHelper.sendMessage(50, GsonHelper.toJson(WebBaseData.generate(getBaseActivity()), true))
                        }
                    }
                    64 -> {
                        // A zero-delay post runs finishRefresh later on the handler's thread, not
                        // inside this callback.
                        handler.postDelayed({
                            vBinding.refreshView.finishRefresh()
                        }, 0)
                    }
                }
                return ""
            }
        })
        vBinding.refreshView.setScrollListener(object : PullRefreshView.ScrollListener {

            override fun onScrollStateChanged(scrollState: Int) {

            }

            // Position 0 stops the animation and any other position starts it; the isAnimating
            // checks stop it from being restarted or cancelled twice.
            override fun onScrollChanged(position: Int) {
                if (position == 0) {
                    if (vBinding.loadingView.isAnimating) {
                        vBinding.loadingView.cancelAnimation()
                    }
                } else {
                    if (!vBinding.loadingView.isAnimating) {
                        vBinding.loadingView.playAnimation()
                    }
                }
            }

            override fun onLoadMore() {
            }
        })
    }

    override fun onResume() {
        super.onResume()
        if (!loaded) {
            vBinding.webContent.loadUrl(AppConfig.getWrongBookUrl())
            loaded = true
        } else {
            webViewHelper.sendMessage(60, GsonHelper.toJson(WebBaseData.generate(getBaseActivity()), true))
        }
    }

    /**
     * User info changes are ignored here; the page gets fresh data only on resume or after message
     * 113.
     */
    override fun onUserInfoChanged(userInfo: UserInfo?) {

    }
}

/*
 * Shows a web page inside a pull-to-refresh view and turns event ids from the page into app
 * navigation or replies. onCreateContentView creates the binding and a WebViewHelper for that
 * view. onGlobalLayoutComplete then ties the web view to the lifecycle, starts the loading
 * animation, installs the event handler and loads the URL last, so events arriving during loading
 * are already handled. ReloadEvent is subscribed in onResume, posted in onStop and onViewReady,
 * and unsubscribed in onDestroyView; while subscribed, each event sends message 60 with fresh
 * WebBaseData to the page.
 */
package com.midero.homeschool.main.ui.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.airbnb.lottie.LottieComposition
import com.airbnb.lottie.LottieCompositionFactory
import com.airbnb.lottie.LottieDrawable
import com.google.gson.JsonObject
import com.midero.homeschool.discovery.ui.activity.OftenUseBookListActivity
import com.midero.homeschool.imageprocess.ui.activity.CameraActivity
import com.midero.homeschool.main.bean.WebBaseData
import com.midero.homeschool.main.ui.activity.SearchBookAct
import com.midero.homeschool.main.webengine.WebViewContract
import com.midero.homeschool.main.webengine.WebViewHelper
import com.midero.homeschool.system.AppConfig
import com.midero.homeschool.user.bean.UserInfo
import com.midero.homeschool.util.EventBus
import com.midero.toolkit.util.GsonHelper
import event.ReloadEvent
import app.viewbinding.TabWrongBookBinding

class TabWrongBookFragment(tabId: Int = 4) : BaseTabFragment(tabId) {
    /**
     * This binding is replaced on every onCreateContentView, so it refers to the current view
     * only.
     */
    lateinit var vBinding: TabWrongBookBinding
    /**
     * Created with each view in onCreateContentView, for that view's web view. Reading it earlier
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var webViewHelper: WebViewHelper

    /**
     * Runs once the Lottie asset has been parsed.
     */
    private fun updateAnimation(composition: LottieComposition) {
        vBinding.loadingView.setComposition(composition)
    }

    override fun onCreateContentView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        vBinding = TabWrongBookBinding.inflate(inflater, container, false)
        webViewHelper = WebViewHelper(baseActivity, vBinding.webContent)
        // Pull-to-refresh is disabled for the user, yet event 64 still calls finishRefresh.
        vBinding.refreshView.setRefreshEnabled(false)
        return vBinding.root
    }

    override fun onGlobalLayoutComplete() {
        super.onGlobalLayoutComplete()
        // Observing the lifecycle lets the web view follow the fragment's lifecycle events.
        lifecycle.addObserver(vBinding.webContent)
        vBinding.loadingView.repeatCount = LottieDrawable.INFINITE
        // The asset loads asynchronously, and the listener applies it to the endlessly looping
        // loading view.
        LottieCompositionFactory.fromAsset(requireContext(), "AeAnimation/LoadingHula.json")
            .addListener { updateAnimation(it) }
        webViewHelper.setEventUIHandler(object : WebViewContract.IEventUIHandler {
            private fun stopRefresh(fragment: TabWrongBookFragment) {
                fragment.vBinding.refreshView.finishRefresh()
            }

            // Every id returns an empty string, and ids not listed are ignored.
            override fun passDataToApp(uiEventId: Int, data: JsonObject?): String {
                // Event ids sent by the web page
                when (uiEventId) {
                    64 -> {
                        // Posting with zero delay runs finishRefresh on a later handler turn
                        // rather than inside the web callback.
                        handler.postDelayed({ stopRefresh(this@TabWrongBookFragment) }, 0)
                    }
                    112 -> CameraActivity.launch(baseActivity)
                    // The reply is sent only after the login check passes: message 50 carries
                    // WebBaseData serialised by GsonHelper.
                    113 -> mainViewModel.checkLogin(baseActivity) {
                        webViewHelper.sendMessage(
                            50,
                            GsonHelper.toJson(
                                WebBaseData.generate(baseActivity),
                                true
                            )
                        );
                    }
                    114 -> {
                        OftenUseBookListActivity.start(baseActivity)
                    }
                    110 -> {
                        SearchBookAct.start(baseActivity)
                    }
                    else -> {}
                }
                return ""
            }
        })
        // Loading comes after the handler is installed, so early page events are not lost.
        vBinding.webContent.loadUrl(AppConfig.getWrongBookUrl())
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // This drops the ReloadEvent subscription made in onResume.
        EventBus.unsubscribe(ReloadEvent::class.java)
    }

    override fun onUserInfoChanged(userInfo: UserInfo?) {

    }

    override fun onResume() {
        super.onResume()
        // Each ReloadEvent makes the page receive message 60 with the current WebBaseData as JSON.
        EventBus.subscribe(ReloadEvent::class.java) {
            webViewHelper.sendMessage(
                60,
                GsonHelper.toJson(
                    WebBaseData.generate(baseActivity),
                    true
                )
            )
        }
    }

    override fun onStop() {
        super.onStop()
        // The event reaches the page only if the subscription from onResume is still active.
        EventBus.post(ReloadEvent())
    }

    override fun onViewReady(savedInstanceState: Bundle?) {
        super.onViewReady(savedInstanceState)
        // Posting here asks the page to refresh its data once the view is ready.
        EventBus.post(ReloadEvent())
    }
}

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
import com.midero.toolkit.util.GsonHelper2
import event.ReloadEvent
import kotlin.LazyThreadSafetyMode
import app.viewbinding.WrongBookBinding

class TabWrongBookFragment(layoutId: Int) : BaseTabFragment(layoutId) {
    lateinit var vBinding: WrongBookBinding
    /**
     * Created on first use, which must come after onCreateContentView assigns vBinding. Reading it
     * earlier throws UninitializedPropertyAccessException.
     */
    private val webViewHelper by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        WebViewHelper(baseActivity, vBinding.webContent)
    }

    private fun updateAnimation(composition: LottieComposition) {
        vBinding.loadingView.composition = composition
    }

    override fun onCreateContentView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        vBinding = WrongBookBinding.inflate(inflater, container, false)
        vBinding.refreshLayout.j(false)
        return vBinding.root
    }

    override fun onGlobalLayoutComplete() {
        super.onGlobalLayoutComplete()
        // Lets the web view follow this fragment's lifecycle events.
        lifecycle.addObserver(vBinding.webContent)
        vBinding.loadingView.repeatCount = LottieDrawable.INFINITE
        // Loads the animation from assets in the background and applies it in the listener. The
        // infinite repeat is set beforehand.
        LottieCompositionFactory.fromAsset(requireContext(), "AeAnimation/LoadingHula.json")
            .addListener { updateAnimation(it) }
        webViewHelper.uiHandler = object : WebViewContract.IEventUIHandler {
            private fun stopRefresh(fragment: TabWrongBookFragment) {
                fragment.vBinding.refreshLayout.k()
            }

            override fun passDataToApp(uiEventId: Int, data: JsonObject?): String {
                // Event ids sent by the web page
                when (uiEventId) {
                    64 -> {
                        // Posted rather than called directly, so the refresh stops on a later
                        // message instead of inside the page callback.
                        handler.postDelayed({ stopRefresh(this@TabWrongBookFragment) }, 0)
                    }
                    112 -> CameraActivity.start(baseActivity)
                    // Replies with id 50 only after the login check passes.
                    113 -> getMainViewModel().checkLogin(baseActivity) {
                        webViewHelper.sendToWeb(
                            50,
                            GsonHelper2.toJson(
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
                // Every event id gets an empty string back.
                return ""
            }
        }
        vBinding.webContent.loadUrl(AppConfig.getWrongBookUrl())
    }

    override fun onDestroyView() {
        super.onDestroyView()
        EventBus.unsubscribe(ReloadEvent::class.java)
    }

    override fun onUserInfoChanged(userInfo: UserInfo?) {

    }

    override fun onResume() {
        super.onResume()
        // Each ReloadEvent pushes fresh WebBaseData to the page as id 60.
        EventBus.subscribe(ReloadEvent::class.java) {
            webViewHelper.sendToWeb(
                60,
                GsonHelper2.toJson(
                    WebBaseData.generate(baseActivity),
                    true
                )
            )
        }
    }

    override fun onStop() {
        super.onStop()
        // Delivered through the subscription made in onResume.
        EventBus.post(ReloadEvent())
    }

    override fun onViewReady(savedInstanceState: Bundle?) {
        super.onViewReady(savedInstanceState)
        EventBus.post(ReloadEvent())
    }
}

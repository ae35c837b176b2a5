/*
 * Hosts a web page described by a parcelled OpenNewWebPage and bridges it to native UI. The page
 * sends numeric commands through WebViewHelper's event handler, and the activity answers with
 * sendMessage codes. The commands cover a mini media player that plays a URL list, head bar color,
 * load-more and title info. The activity forwards app events to the page in the same way. Window
 * mode and orientation are chosen before super.onCreate. Loading starts only once the first global
 * layout has finished. A Lottie overlay covers the page until the page's progress, its title info
 * or a 10-second fallback removes it.
 */
package com.midero.homeschool.main.ui.activity

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import catalogevent.ActiveCatalogEvent
import com.airbnb.lottie.LottieAnimationView
import com.airbnb.lottie.LottieComposition
import com.airbnb.lottie.LottieCompositionFactory
import com.airbnb.lottie.LottieDrawable
import com.aliyun.vodplayer.media.IAliyunVodPlayer
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.midero.homeschool.App
import com.midero.homeschool.BaseActivity
import com.midero.homeschool.R
import com.midero.homeschool.bindColor
import com.midero.homeschool.bindView
import com.midero.homeschool.main.bean.WebBaseData
import com.midero.homeschool.main.ui.view.CustomWebView
import com.midero.homeschool.main.ui.view.DragView
import com.midero.homeschool.main.webengine.H5Json
import com.midero.homeschool.main.webengine.WebViewContract
import com.midero.homeschool.main.webengine.WebViewHelper
import com.midero.homeschool.user.UserBiz
import com.midero.homeschool.util.ActivityNavigator
import com.midero.homeschool.util.EventBus
import com.midero.homeschool.util.StatusBarHelper
import com.midero.homeschool.util.showToastText
import com.midero.homeschool.view.HeadBarView
import com.midero.homeschool.view.PullRefreshView
import com.midero.mediaplayer.AliVodPlayerHelper
import com.midero.toolkit.util.GsonHelper
import com.midero.toolkit.util.getString
import com.midero.toolkit.util.toJsonString
import userevent.UserInfoUpdatedEvent
import webevent.WebRefreshEvent

open class WebViewActivity : BaseActivity() {
    protected val headBarView: HeadBarView by bindView(R.id.defineHeadBarView)

    private val statusBarColor: Int by bindColor(R.color.white)

    private val titleBarColor: Int by bindColor(R.color.white)

    /**
     * Playlist of media URLs from the page's mini-player config. It is null until a config with
     * "url" arrives, and a later config without "url" keeps it.
     */
    private var urlList: JsonArray? = null

    /**
     * Position in urlList of the item being played. It is reset to 0 by each config and by stop,
     * and is sent to the page with every status report.
     */
    private var urlIndex = 0

    /**
     * Assigned as the first step of onCreate, before any early return, so onDestroy can always
     * stop and release it.
     */
    lateinit var aliVodPlayerHelper: AliVodPlayerHelper

    protected lateinit var webViewHelper: WebViewHelper

    private var openNewWebPage: WebViewContract.OpenNewWebPage? = null

    /**
     * Set by the page through setOnResumeRefreshH5; onResume reads it and clears it.
     */
    private var refreshOnResume = false
    /**
     * Last title info the page sent; goBack reads its interceptBack flag.
     */
    private var webTitleInfo: WebViewContract.WebTitleInfo? = null

    companion object {

        /**
         * Packs the page description under "_DATA", which onCreate reads back, and forwards
         * clozeLastPage to the navigator.
         */
        fun start(activity: BaseActivity, openNewWebPage: WebViewContract.OpenNewWebPage) {
            val bundle = Bundle()
            bundle.putParcelable("_DATA", openNewWebPage)
            val clozeLastPage = openNewWebPage.clozeLastPage
            // With refresh set, the page is opened with WebViewHelper.REQUEST_REFRESH, so the
            // result returns through onActivityResult to the helper; otherwise -1 is passed as the
            // request code.
            if (openNewWebPage.refresh) {
                // request code used when the caller wants a refresh on return
                ActivityNavigator.startActivity(
                    activity,
                    WebViewActivity::class.java,
                    bundle,
                    WebViewHelper.REQUEST_REFRESH,
                    clozeLastPage = clozeLastPage
                )
            } else {
                ActivityNavigator.startActivity(activity, WebViewActivity::class.java, bundle, -1, clozeLastPage = clozeLastPage)
            }
        }

        /**
         * Entry point for a plain URL. Because closeLoadAnimByH5 is false, no 10-second fallback
         * is scheduled, and the overlay is cleared by load progress or title info.
         */
        fun startWithUrl(activity: BaseActivity, url: String) {
            val page = WebViewContract.OpenNewWebPage()
            page.url = url
            page.closeLoadAnimByH5 = false
            start(activity, page)
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Created before anything else so the player exists even on the early-exit path below,
        // where onDestroy still tears it down.
        aliVodPlayerHelper = AliVodPlayerHelper(this)
        intent.run {
            if (hasExtra("_DATA")) {
                openNewWebPage = getParcelableExtra("_DATA")
            }
        }
        // Without page data nothing can be loaded: super.onCreate still runs, then a network error
        // toast is shown and the activity finishes after 1000 ms.
        if (openNewWebPage == null) {
            super.onCreate(savedInstanceState)
            showToastText(this, getString(R.string.net_client_exception))
            uiHandler().postDelayed({ finish() }, 1000)
            return
        }
        // Window mode is set before super.onCreate and setContentView. Full screen hides the head
        // bar and uses landscape only when screenOrientation is landscape; any other value gives
        // portrait.
        if (openNewWebPage!!.fullScreen) {
            setHeadBarVisible(false)
            StatusBarHelper.setFullScreen(this)
            requestedOrientation = if (openNewWebPage!!.screenOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            } else {
                ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            }
        } else {
            // A transparent head bar also turns titleBarVisible off, so the check after
            // setContentView hides the title bar.
            if (openNewWebPage!!.headBarTransparent) {
                setHeadBarVisible(false)
                StatusBarHelper.setTransparent(this)
                openNewWebPage!!.setTitleBarVisible(false)
            }
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web_view)

        setPageTitle("")
        setActivityLabel(openNewWebPage!!.name)

        if (openNewWebPage!!.titleBarVisible) headBarView.visibility = View.VISIBLE else hideTitleBar()

        // The web content view is handed to WebViewHelper. The helper routes load progress to
        // pageLoadListener and the page's commands to the handler below.
        webViewHelper = WebViewHelper(this, findViewById(R.id.webContentView))
        webViewHelper.setPageLoadListener(pageLoadListener)

        webViewHelper.setEventUIHandler(object : WebViewContract.IEventUIHandler {

            override fun onPageStartedLoad(url: String) {
                this@WebViewActivity.onPageStarted(findViewById(R.id.webContentView), url)
            }

            override fun onPageFinishedLoad(url: String) {
                this@WebViewActivity.onPageFinished(findViewById(R.id.webContentView), url)
            }

            // Dispatches numeric commands from the page. The result is always an empty string, and
            // codes other than 46, 48, 64 and 74 do nothing.
            override fun passDataToApp(what: Int, data: JsonObject?): String {
                when (what) {
                    // stop the mini player
                    48 -> {
                        this@WebViewActivity.stopAndResetPlayer()
                    }
                    // mini player configuration
                    46 -> {
                        this@WebViewActivity.loadConfig(data)
                    }

                    64 -> {
                        // Ends the pull view's load-more state that onLoadMore started; it is
                        // posted with zero delay on the UI handler.
                        uiHandler().postDelayed({ this@WebViewActivity.refreshPullView(this@WebViewActivity) }, 0L)
                    }

                    // head bar color
                    74 -> {
                        // A null payload leaves both colors unchanged.
                        data?.run {
                            uiHandler().post { this@WebViewActivity.applyHeadBarColor(this, this@WebViewActivity) }
                        }
                    }
                }
                return ""
            }

            override fun setTitleInfo(info: WebViewContract.WebTitleInfo?) {
                this@WebViewActivity.webTitleInfo = info
                this@WebViewActivity.applyTitleInfo(info)
            }

            override fun setOnResumeRefreshH5(refresh: Boolean) {
                this@WebViewActivity.setRefreshOnResume(refresh)
            }
        })

        findViewById<PullRefreshView>(R.id.pullRefreshView).run {
            // Pull-to-refresh stays off and only load-more is used. Each load-more request sends
            // message 20 with the base data, and the page answers with code 64.
            setRefreshEnabled(false)
            setScrollListener(object : PullRefreshView.ScrollListener {
                override fun onLoadMore() {
                    webViewHelper.sendMessage(20, GsonHelper.toJson(WebBaseData.generate(this@WebViewActivity), true))
                }

                override fun onScrollChanged(msg: Int) {

                }

                override fun onScrollStateChanged(msg: Int) {

                }
            })
        }

        // Completion moves on through urlList. Preparation starts playback at once and reports the
        // new status to the page.
        aliVodPlayerHelper.setPlayerCallback(object : AliVodPlayerHelper.PlayerCallback {
            override fun onCompletion() {
                this@WebViewActivity.loadNextUrl()
            }

            override fun onError(error: String) {
                showToastText(this@WebViewActivity, error)
            }

            override fun onPrepared() {
                aliVodPlayerHelper.start()
                aliVodPlayerHelper.resume()
                this@WebViewActivity.reportPlayerStatus()
            }

        })

        // Toggles play and pause. Pausing animates the close icon into view with
        // animateFloatingPlayer(true) and resuming collapses it. Either way, the page gets a
        // status report.
        findViewById<ImageView>(R.id.ivPlay).setOnClickListener {
            if (aliVodPlayerHelper.isPlaying()) {
                aliVodPlayerHelper.pause()
                findViewById<ImageView>(R.id.ivPlay).setImageResource(R.mipmap.icon_minibar_play)
                this@WebViewActivity.animateFloatingPlayer(true)
            } else {
                aliVodPlayerHelper.resume()
                findViewById<ImageView>(R.id.ivPlay).setImageResource(R.mipmap.icon_minibar_pause)
                this@WebViewActivity.animateFloatingPlayer(false)
            }
            reportPlayerStatus()
        }

        findViewById<ImageView>(R.id.ivFloatClose).setOnClickListener { stopAndResetPlayer() }

    }

    override fun onDestroy() {
        super.onDestroy()
        // Runs after super.onDestroy and uses the same stop, reset, release order as
        // stopAndResetPlayer.
        aliVodPlayerHelper.stop()
        aliVodPlayerHelper.reset()
        aliVodPlayerHelper.release()
    }

    override fun onGlobalLayoutComplete(rootView: View) {
        super.onGlobalLayoutComplete(rootView)
        // the loading overlay swallows touches
        findViewById<ConstraintLayout>(R.id.loadingAnimLayout).setOnTouchListener { _, _ -> true }
        findViewById<LottieAnimationView>(R.id.loadAnimView).repeatCount = LottieDrawable.INFINITE
        // The composition loads from assets in the background. The listener sets it on the view
        // and starts the infinite loop once it is ready.
        LottieCompositionFactory.fromAsset(this, "AeAnimation/LoadingHula.json").addListener { setLoadAnimComposition(this, it) }

        // The page is loaded only after the first layout pass has completed.
        webViewHelper.loadUrl(openNewWebPage!!.url, openNewWebPage!!.headersMap)
        // When the page is expected to close the overlay itself, a 10000 ms fallback hides it
        // anyway if neither title info nor full progress has done so.
        if (openNewWebPage!!.closeLoadAnimByH5) uiHandler().postDelayed({ hideLoadingLayout(this) }, 10000)
    }


    override fun onResume() {
        // refreshUi runs before super.onResume here and also runs from onStart.
        refreshUi()
        super.onResume()

        // Subscriptions are made on each resume. A catalog change forwards its id to the page as
        // message 21.
        EventBus.subscribe(ActiveCatalogEvent::class.java) {
            val h5Json = H5Json()
            h5Json.put("activeCatalogId", it.catalogId)
            this@WebViewActivity.webViewHelper.sendMessage(21, h5Json.toString())
        }

        // A refresh on return needs both a request (refreshOnResume or the page's refresh flag)
        // and a pending refresh in the helper. Only refreshOnResume is cleared afterwards;
        // openNewWebPage.refresh keeps its value.
        if (shouldRefreshOnResume() && webViewHelper.hasPendingRefresh()) {
            webViewHelper.sendMessage(7, "")
            setRefreshOnResume(false)
        }

        // After a user info update, the base data is sent again as message 0, but only while a
        // user is logged in.
        EventBus.subscribe(UserInfoUpdatedEvent::class.java) {
            if (UserBiz.getInstance().isLoggedIn()) {
                webViewHelper.sendMessage(0, GsonHelper.toJson(WebBaseData.generate(this@WebViewActivity), true))
            }
        }

        EventBus.subscribe(WebRefreshEvent::class.java) {
            webViewHelper.sendMessage(7, it.data.toJsonString())
        }
    }

    override fun onStart() {
        super.onStart()
        refreshUi()
    }

    override fun goBack() {
        // Null title info, or interceptBack set to false, falls through to the normal back
        // handling.
        if (webTitleInfo != null && webTitleInfo!!.interceptBack) {
            // the page handles the back press itself
            this@WebViewActivity.webViewHelper.sendMessage(12, "")
        } else {
            super.goBack()
        }
    }

    override fun onPlayerVisibilityChanged(visible: Boolean) {
        // Nothing happens until floatingDragger exists.
        if (floatingDragger == null) {
            return
        }
        floatingDragger?.hideCloseView()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Passes every result, including the REQUEST_REFRESH return set up in start, on to the web
        // helper.
        webViewHelper.onActivityResult(requestCode, resultCode, data)
    }

    protected fun setRefreshOnResume(refresh: Boolean) {
        this.refreshOnResume = refresh
    }

    open fun applyTitleInfo(info: WebViewContract.WebTitleInfo?) {
        // Receiving title info counts as loaded, so the loading overlay is removed first, even
        // when info is null.
        this@WebViewActivity.findViewById<ConstraintLayout>(R.id.loadingAnimLayout).visibility = View.GONE

        info?.run {
            setPageTitle(info.title ?: "")
            if (!TextUtils.isEmpty(info.labelName)) setActivityLabel(info.labelName)
            // backRefresh can only switch the refresh flag on; false leaves it as it was.
            if (info.backRefresh) this@WebViewActivity.openNewWebPage!!.setRefresh(info.backRefresh)
            if (info.forceInvisibleTitleBar) hideTitleBar()

            if (1 == this.titleShowMode) {

            } else if (2 == this.titleShowMode) {

            }
        }

    }

    open fun onPageStarted(view: CustomWebView, url: String) {
    }

    open fun onPageFinished(view: CustomWebView, url: String) {
    }

    /**
     * Removing the head bar also sets the pull view's top margin to zero, so the content moves up
     * into the freed space.
     */
    private fun hideTitleBar() {
        headBarView.visibility = View.GONE
        findViewById<PullRefreshView>(R.id.pullRefreshView).run {
            val params = this.layoutParams as ConstraintLayout.LayoutParams
            params.topMargin = 0
            this.layoutParams = params
        }
    }

    /**
     * Reads "color" from the payload, defaulting to opaque white, and applies it to both the
     * status bar and the head bar. Example: {"color":"#FF3366"} paints both. A string
     * Color.parseColor rejects lands in the catch, where only the status bar is reset to white.
     */
    private fun applyHeadBarColor(data: JsonObject, activity: WebViewActivity) {
        try {
            val color = Color.parseColor(getString(data, "color", "#FFFFFFFF"))
            StatusBarHelper.setStatusBarColor(activity, color)
            activity.baseHeadBarView()?.setBackgroundColor(color)
        } catch (e: Exception) {
            StatusBarHelper.setStatusBarColor(activity, Color.WHITE)
        }

    }

    private fun shouldRefreshOnResume(): Boolean {
        // Parsed as refreshOnResume || (openNewWebPage?.refresh ?: false), so a missing page
        // counts as no refresh.
        return refreshOnResume || openNewWebPage?.refresh ?: false
    }

    /**
     * Applies a mini-player config from the page. Example: {"miniBar":true,"url":["a","b"]} stops
     * the app's global player, stores both URLs, prepares "a" at index 0 and shows the bar. With
     * no "url" key, the previous list restarts from its first item; with no list at all, nothing
     * is prepared.
     */
    private fun loadConfig(json: JsonObject?) {
        if (json == null) return
        uiHandler().post { markNavigationReady(this) }
        // A missing miniBar key counts as false, which hides the bar.
        val hasPlayer = json.run { if (this.has("miniBar")) this.get("miniBar").asBoolean else false }
        urlList = json.run { if (this.has("url")) this.get("url").asJsonArray else urlList }

        if (json.has("title")) uiHandler().post { setTitleText(this, json) }

        urlIndex = 0
        val url = urlList?.firstOrNull()?.asString
        loadUrl(url)

        if (hasPlayer)
            uiHandler().post { showMiniBar(this) }
        else
            uiHandler().post { hideMiniBar(this) }
    }

    /**
     * Hides the dragger's close view and stops the player held by App before this activity plays
     * its own list.
     */
    private fun markNavigationReady(activity: WebViewActivity) {
        activity.onPlayerVisibilityChanged(true)
        (activity.application as App).stopGlobalPlayer()
    }

    private fun setTitleText(activity: WebViewActivity, json: JsonObject) {
        activity.findViewById<TextView>(R.id.tvTitle).text = json.get("title").asString
    }

    private fun showMiniBar(activity: WebViewActivity) {
        activity.findViewById<DragView>(R.id.dragPlay).visibility = View.VISIBLE
        activity.findViewById<ImageView>(R.id.ivPlay).setImageResource(R.mipmap.icon_minibar_pause)
        activity.animateFloatingPlayer(false)
    }

    private fun hideMiniBar(activity: WebViewActivity) {
        activity.findViewById<DragView>(R.id.dragPlay).visibility = View.GONE
    }

    /**
     * Continuing the loadConfig example: after "a" completes, index 1 is below 2, so "b" is
     * prepared. After "b", index 2 is not below 2, so the final status is reported and the bar is
     * hidden. A null list counts as 0 items and takes the same end path.
     */
    private fun loadNextUrl() {
        urlIndex++;
        val urlCount = urlList?.size() ?: 0
        if (urlIndex < urlCount) {
            val url = urlList?.get(urlIndex)?.asString
            loadUrl(url)
        } else {
            reportPlayerStatus()
            uiHandler().post { findViewById<DragView>(R.id.dragPlay).visibility = View.GONE }
        }
    }

    private fun refreshPullView(activity: WebViewActivity) {
        if (activity.findViewById<PullRefreshView>(R.id.pullRefreshView) != null) activity.findViewById<PullRefreshView>(R.id.pullRefreshView).finishLoadMore()
    }


    private fun setLoadAnimComposition(activity: WebViewActivity, composition: LottieComposition) {
        activity.findViewById<LottieAnimationView>(R.id.loadAnimView).setComposition(composition)
        activity.findViewById<LottieAnimationView>(R.id.loadAnimView).playAnimation()
    }

    /**
     * Progress of 100 or more removes the loading overlay, independent of any title info from the
     * page.
     */
    private val pageLoadListener = object : WebViewContract.PageLoadListener {

        override fun onProgressChanged(newProgress: Int) {
            if (newProgress >= 100) findViewById<ConstraintLayout>(R.id.loadingAnimLayout).visibility = View.GONE
        }

        override fun onReceivedTitle(title: String) {

        }

    }

    private fun hideLoadingLayout(activity: WebViewActivity) {
        activity.findViewById<ConstraintLayout>(R.id.loadingAnimLayout).visibility = View.GONE
    }

    private fun loadUrl(url: String?) {
        // Null or empty URLs are skipped. Playback itself starts later, from the onPrepared
        // callback.
        if (TextUtils.isEmpty(url)) return
        aliVodPlayerHelper.prepare(url)
    }

    /**
     * Exposes a view's layout width as a property named width, which ObjectAnimator.ofInt drives
     * through its setter. Reassigning layoutParams makes the view lay out again on each animation
     * frame.
     */
    private class ViewWidthWrapper(private val mTarget: View) {
        var width: Int
            get() = mTarget.layoutParams.width
            set(width) {
                val layoutParams = mTarget.layoutParams
                layoutParams.width = width
                mTarget.layoutParams = layoutParams
            }
    }

    /**
     * Status is "playing" while playing, "pause" in the Paused state and "end" in any other state.
     * It is sent to the page as message 30 together with the current urlIndex.
     */
    private fun reportPlayerStatus() {
        val status = if (aliVodPlayerHelper.isPlaying()) {
            "playing"
        } else {
            if (aliVodPlayerHelper.getPlayerState() == IAliyunVodPlayer.PlayerState.Paused) "pause" else "end"
        }
        val jsonObject = JsonObject()
        jsonObject.addProperty("status", status)
        jsonObject.addProperty("index", urlIndex)
        webViewHelper.sendMessage(30, jsonObject.toJsonString())
    }

    /**
     * With hidden true, the close icon grows from 0 to its measured height and the container
     * widens by the same amount; with false, both shrink back. Example: for a 200 px container and
     * a 40 px icon, true animates 0 to 40 and 200 to 240 over 300 ms. False animates 40 to 0 and
     * 200 to 160, and FloatHideListener then restores WRAP_CONTENT.
     */
    private fun animateFloatingPlayer(hidden: Boolean) {
        val layoutCloseParams = findViewById<ImageView>(R.id.ivFloatClose).layoutParams
        val layoutPlayParams = findViewById<DragView>(R.id.dragPlay).layoutParams

        val ivWidthWrapper = ViewWidthWrapper(findViewById(R.id.ivFloatClose))
        val floatLayoutWidthWrapper = ViewWidthWrapper(findViewById(R.id.dragPlay))
        // Calls that would repeat the current state return early: an icon that is already open is
        // not widened again, and a collapsed one is not shrunk.
        if (hidden && layoutCloseParams.width > 0) return
        if (!hidden && layoutCloseParams.width == 0) return

        val animatorSet = AnimatorSet()
        animatorSet.duration = 300
        val mediaFloatWidth = findViewById<DragView>(R.id.dragPlay).measuredWidth
        // The icon's measured height serves as its full width, in line with the
        // width-equals-height rule FloatShowListener applies at the end.
        val closeIconWidth = findViewById<ImageView>(R.id.ivFloatClose).measuredHeight
        lateinit var ivWidthAnimator: ObjectAnimator
        lateinit var floatWidthReversal: ObjectAnimator

        if (hidden) {
            ivWidthAnimator = ObjectAnimator.ofInt(ivWidthWrapper, "width", 0, closeIconWidth)
            floatWidthReversal = ObjectAnimator.ofInt(floatLayoutWidthWrapper, "width", mediaFloatWidth, mediaFloatWidth + closeIconWidth)
            animatorSet.addListener(FloatShowListener(layoutCloseParams, this, hidden, layoutPlayParams))
        } else {
            ivWidthAnimator = ObjectAnimator.ofInt(ivWidthWrapper, "width", closeIconWidth, 0)
            floatWidthReversal = ObjectAnimator.ofInt(floatLayoutWidthWrapper, "width", mediaFloatWidth, mediaFloatWidth - closeIconWidth)
            animatorSet.addListener(FloatHideListener(layoutCloseParams, this, layoutPlayParams))
        }
        // Both animators run together under the set's 300 ms duration.
        animatorSet.play(ivWidthAnimator).with(floatWidthReversal)
        animatorSet.start()
    }

    private fun stopAndResetPlayer() {
        // Hiding the bar is posted, while the player is torn down at once; the page then gets a
        // status report with index 0.
        uiHandler().post { hideFloatingPlayer(this) }
        urlIndex = 0
        aliVodPlayerHelper.stop()
        aliVodPlayerHelper.reset()
        aliVodPlayerHelper.release()
        reportPlayerStatus()
    }

    private fun hideFloatingPlayer(activity: WebViewActivity) {
        activity.findViewById<DragView>(R.id.dragPlay).visibility = View.GONE
    }
}

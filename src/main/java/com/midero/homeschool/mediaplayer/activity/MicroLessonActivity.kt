/*
 * Plays a micro-lesson video in an Aliyun player view above a web page for the same lesson, and
 * keeps the two in step. The launch helpers pass either a serialized VideoInfo or a product id and
 * pack type. onCreate turns these into videoInfo from the extra, the local history store or a
 * network fetch of the product's videos, then calls playVideo and loadWebPage. The page reports
 * the chosen video back through WebViewHelper, and the activity tells the page when playback ends
 * or a payment succeeds. videoInfo is the shared state: canPlay chooses between playing and the
 * buy-VIP dialog, and lastPosition is saved on destroy and sought to once the player is prepared.
 */
package com.midero.homeschool.mediaplayer.activity

import android.content.DialogInterface
import android.content.res.Configuration
import android.os.Bundle
import android.text.TextUtils
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout
import com.aliyun.vodplayer.media.AliyunLocalSource
import com.google.gson.JsonObject
import com.midero.homeschool.BaseActivity
import com.midero.homeschool.R
import com.midero.homeschool.discovery.biz.DiscoveryBiz
import com.midero.homeschool.discovery.biz.VideoHistoryRepository
import com.midero.homeschool.feedbackcenter.activity.FAQFeedbackActivity
import com.midero.homeschool.feedbackcenter.bean.FAQPreBean
import com.midero.homeschool.main.ui.lifecycle.EventbusObserver
import com.midero.homeschool.main.ui.view.CustomDialog
import com.midero.homeschool.main.ui.view.CustomWebView
import com.midero.homeschool.main.webengine.WebViewContract
import com.midero.homeschool.main.webengine.WebViewHelper
import com.midero.homeschool.mediaplayer.bean.VideoInfo
import com.midero.homeschool.mediaplayer.biz.MediaBiz
import com.midero.homeschool.mediaplayer.utils.DisplayUtils
import com.midero.homeschool.mediaplayer.view.AliyunPlayerView
import com.midero.homeschool.system.AppConfig
import com.midero.homeschool.user.UserBiz
import com.midero.homeschool.user.ui.activity.LoginActivity
import com.midero.homeschool.user.viewmodel.MyAccountViewModel
import com.midero.homeschool.util.ActivityNavigator
import com.midero.homeschool.util.CallPhoneHelper
import com.midero.homeschool.util.net.NetworkChecker
import com.midero.homeschool.util.showToastText
import com.midero.toolkit.util.GsonHelper
import com.midero.toolkit.util.toJsonString
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONException
import org.json.JSONObject
import payment.PayResultEvent
import purchase.ProductBuyMessage

/**
 * 微课播放 Activity
 */
class MicroLessonActivity : BaseActivity() {

    companion object {
        /**
         * Stores the video under "video_info". With null the bundle is empty, so loadInitialVideo
         * matches neither key and nothing plays.
         */
        fun launch(activity: BaseActivity, videoInfo: VideoInfo?) {
            val bundle = Bundle()
            if (videoInfo != null) {
                bundle.putSerializable("video_info", videoInfo)
            }

            ActivityNavigator.startActivity(
                activity,
                MicroLessonActivity::class.java,
                bundle,
                -1
            )
        }

        /**
         * Reads the saved history for the product first. The activity opens only when the network
         * is available or a saved entry exists; otherwise a no-network toast is shown and nothing
         * starts.
         */
        fun launchByProductId(activity: BaseActivity, productId: String, salePackType: String) {
            VideoHistoryRepository
                .loadVideoInfo(activity, productId) { videoInfo ->
                    if (NetworkChecker.isAvailable(activity) || videoInfo != null) {
                        // These keys are the ones read by the "product_id" branch of
                        // loadInitialVideo.
                        val bundle = Bundle()
                        if (!TextUtils.isEmpty(productId)) {
                            bundle.putString("product_id", productId)
                        }
                        if (!TextUtils.isEmpty(productId)) {
                            bundle.putString("salepack_type", salePackType)
                        }
                        ActivityNavigator.startActivity(
                            activity,
                            MicroLessonActivity::class.java,
                            bundle,
                            -1
                        )
                    } else {
                        showToastText(
                            activity,
                            activity.getString(R.string.net_client_no_network)
                        )
                    }
                }
        }
    }

    /**
     * Built in init() during onCreate. notifyPlayEnded and the payment handler use it, so they
     * depend on onCreate having run.
     */
    private lateinit var webViewHelper: WebViewHelper
    /**
     * The current video. It stays null until an extra, the history store, a product fetch or the
     * web page supplies one, and most methods return early while it is null.
     */
    private var videoInfo: VideoInfo? = null

    /**
     * Stops buy dialogs from stacking: it is set when a dialog is shown and cleared by either
     * button callback.
     */
    private var isBuyDialogShowing = false
    /**
     * Registered as a lifecycle observer in onCreate; the payment handler runs its work through
     * onEvent.
     */
    private val eventbusObserver = EventbusObserver()

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // If the player view exists and its own onKeyDown returns false, the key is reported as
        // unhandled and the activity's default handling is skipped.
        if (findViewById<AliyunPlayerView>(R.id.aliyunPlayerView) != null
            && !findViewById<AliyunPlayerView>(R.id.aliyunPlayerView).onKeyDown(keyCode, event)
        ) {
            return false
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * A logged-out user is sent to login. A logged-in user gets the VIP center page opened with
     * their grade. Nothing happens while there is no current video.
     */
    private fun buyVip() {
        if (videoInfo == null) return
        val userBiz = UserBiz.getInstance()
        if (!userBiz.isLoggedIn()) {
            LoginActivity.navigateToLogin()
        } else {
            MyAccountViewModel.openSubjectWebPage(
                this,
                WebViewContract.OpenNewWebPage(),
                AppConfig.vipCenterUrl(),
                "",
                userBiz.getGrade(this)
            )
        }
    }

    private fun notifyPlayEnded() {
        // The page receives the JSON text {"status":"end"}.
        val jsonObject = JSONObject()

        try {
            jsonObject.put("status", "end")
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        // 9: playback status message for the web page
        webViewHelper.sendMessage(9, jsonObject.toString())
    }

    /**
     * The visible value is not read: whenever a floating dragger exists, its close view is hidden.
     */
    override fun onPlayerVisibilityChanged(visible: Boolean) {
        if (getFloatingDragger() == null) {
            return
        }
        if (getFloatingDragger() != null) {
            getFloatingDragger()!!.hideCloseView()
        }
    }

    /**
     * Parses the page's JSON into a VideoInfo and replays only when something changed. If the
     * video id matches the current one (case-insensitive) and canPlay is the same, the call
     * returns, so a repeated report doesn't restart playback. Example: the current id is "A1" with
     * canPlay true and the page sends "a1" with canPlay false; videoInfo is replaced and playVideo
     * shows the buy dialog.
     */
    private fun updateVideoInfo(video: String?) {
        if (video == null) return

        val v = GsonHelper.fromJson(VideoInfo::class.java, video)
        if (v == null) return

        if (videoInfo != null && videoInfo!!.videoId!!.equals(v.videoId!!, ignoreCase = true)) {
            if (videoInfo!!.canPlay == v.canPlay) return
        }
        videoInfo = v
        playVideo(videoInfo)
    }

    /**
     * The page loads once layout is complete. If videoInfo is not set yet, loadWebPage returns
     * early, and the async paths in loadInitialVideo call it again later.
     */
    override fun onGlobalLayoutComplete(rootView: View) {
        super.onGlobalLayoutComplete(rootView)
        loadWebPage()
    }

    /**
     * Runs from the player's prepared callback. Only playable videos start, and the player seeks
     * only when the saved position is above zero, so a video with no history starts from the
     * beginning.
     */
    private fun resumePlayback() {
        if (videoInfo == null || !videoInfo!!.canPlay) return

        findViewById<AliyunPlayerView>(R.id.aliyunPlayerView).play()
        if (videoInfo?.lastPosition!! > 0) {
            findViewById<AliyunPlayerView>(R.id.aliyunPlayerView).seekTo(videoInfo!!.lastPosition)
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        updateLayoutForOrientation()
    }

    private fun onPlaybackCompleted() {
        notifyPlayEnded()
    }

    /**
     * Builds a FAQ request from the current video: inputType 3, showType 1 for a playable video
     * and 0 otherwise, and salesPackType converted to text.
     */
    private fun openFeedback(v: View) {
        if (videoInfo == null) return
        val preBean = FAQPreBean()
        preBean.inputType = 3
        preBean.productId = videoInfo!!.productId
        preBean.salesPackType = videoInfo!!.salesPackType.toString() + ""
        preBean.showType = if (videoInfo!!.canPlay) 1 else 0
        preBean.cellName = videoInfo!!.videoName
        FAQFeedbackActivity.launch(this, preBean)
    }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        setContentView(R.layout.activity_micro_lesson)
        // The observer is added and init() wires the web bridge and player listeners before
        // loadInitialVideo, because playVideo and the prepared and completion callbacks depend on
        // them.
        lifecycle.addObserver(eventbusObserver)
        init()
        loadInitialVideo()
    }

    /**
     * A "video_info" extra takes precedence over "product_id". In the product branch, a saved
     * history entry is played directly; if there is none, the product's video list is fetched.
     */
    private fun loadInitialVideo() {
        if (intent.hasExtra("video_info")) {
            videoInfo = intent.getSerializableExtra("video_info") as VideoInfo
            playVideo(videoInfo)
            // An absent productId is sent as an empty string, and a null videoInfo turns the pack
            // type into the text "null".
            DiscoveryBiz.instance
                .loadSalesPackResult(
                    this,
                    videoInfo?.productId ?: "",
                    videoInfo?.salesPackType.toString()
                )
        } else if (intent.hasExtra("product_id")) {
            val productId = intent.getStringExtra("product_id")
            val packType = intent.getStringExtra("salepack_type")
            VideoHistoryRepository
                .loadVideoInfo(this, productId!!) { videoInfo ->
                    if (videoInfo == null) {
                        fetchVideosByProduct(productId, packType!!)
                    } else {
                        this@MicroLessonActivity.videoInfo = videoInfo
                        // The saved entry is forced to playable, so playVideo takes the playback
                        // path rather than the buy dialog.
                        this@MicroLessonActivity.videoInfo?.canPlay = true
                        playVideo(this@MicroLessonActivity.videoInfo)
                        loadWebPage() // the layout may have run before this answer came
                        DiscoveryBiz.instance
                            .loadSalesPackResult(
                                this@MicroLessonActivity,
                                this@MicroLessonActivity.videoInfo?.productId ?: "",
                                this@MicroLessonActivity.videoInfo?.salesPackType.toString()
                            )
                    }
                }
        }
    }

    private fun loadWebPage() {
        if (videoInfo == null) return
        // String.format fills the configured page pattern with product id, pack type, video id and
        // catalog id, in that order.
        val url = String.format(
            AppConfig.microLessonPageUrl(),
            videoInfo!!.productId,
            videoInfo!!.salesPackType,
            videoInfo!!.videoId,
            videoInfo!!.catalogId
        )
        findViewById<CustomWebView>(R.id.webView).loadUrl("" + url)
    }

    /**
     * Shows loading until the list arrives, then uses the first video. A null or empty list leaves
     * videoInfo unset, so nothing plays and the page is not loaded.
     */
    private fun fetchVideosByProduct(productId: String, packType: String) {
        showLoading()
        MediaBiz.getInstance()
            .loadVideos(
                this@MicroLessonActivity,
                productId,
                packType
            ) { videos ->
                hideLoading()
                if (videos != null && videos.isNotEmpty()) {
                    videoInfo = videos[0]
                    DiscoveryBiz.instance
                        .loadSalesPackResult(
                            this@MicroLessonActivity,
                            videoInfo?.productId ?: "",
                            videoInfo?.salesPackType.toString()
                        )
                    playVideo(videoInfo)
                    loadWebPage()
                }
            }
    }

    /**
     * Re-applies the orientation layout and forwards resume to the player when its view exists.
     */
    override fun onResume() {
        super.onResume()
        updateLayoutForOrientation()
        if (findViewById<AliyunPlayerView>(R.id.aliyunPlayerView) != null) {
            findViewById<AliyunPlayerView>(R.id.aliyunPlayerView).onResume()
        }
    }

    override fun onStart() {
        super.onStart()
        refreshOnStart()
    }

    /**
     * History is kept only for logged-in users. The player's current position is written into
     * videoInfo and the whole entry is saved; launchByProductId and loadInitialVideo read it back
     * later.
     */
    private fun saveLastPlayPosition() {
        if (!UserBiz.getInstance().isLoggedIn()) return

        videoInfo?.apply {
            this.lastPosition = findViewById<AliyunPlayerView>(R.id.aliyunPlayerView).currentPosition
            VideoHistoryRepository.saveVideoInfo(this@MicroLessonActivity, this) { }
        }
    }

    override fun onStop() {
        super.onStop()
        if (findViewById<AliyunPlayerView>(R.id.aliyunPlayerView) != null) {
            findViewById<AliyunPlayerView>(R.id.aliyunPlayerView).onStop()
        }
    }

    override fun onDestroy() {
        if (findViewById<AliyunPlayerView>(R.id.aliyunPlayerView) != null) {
            // The position is saved before the player is destroyed, because it is read from the
            // live player.
            saveLastPlayPosition()
            findViewById<AliyunPlayerView>(R.id.aliyunPlayerView).onDestroy()
        }
        super.onDestroy()

    }

    /**
     * Returns while a dialog is already showing, so repeated non-playable reports produce a single
     * dialog.
     */
    private fun showBuyVipDialog() {
        if (isBuyDialogShowing) {
            return
        }

        val title = resources.getString(R.string.vip_must_str)
        val content = resources.getString(R.string.buy_vip_all_tips)
        val leftBtnStr = resources.getString(R.string.buy_vip_btn)
        val rightBtnStr = resources.getString(R.string.wait_str)

        // The left button starts the purchase and the right button only closes; both reset the
        // guard flag.
        CustomDialog.show(
            this, title, content, leftBtnStr, rightBtnStr, { dialog, which ->
                onBuyVipConfirmed(
                    dialog,
                    which
                )
            }, { dialog, which -> onBuyVipCancelled(dialog, which) }
        )
        isBuyDialogShowing = true
    }

    private fun onBuyVipConfirmed(dialog: DialogInterface, which: Int) {
        isBuyDialogShowing = false
        buyVip()
    }

    private fun onBuyVipCancelled(dialog: DialogInterface, which: Int) {
        isBuyDialogShowing = false
    }

    /**
     * Portrait: the window leaves fullscreen and the player takes full width with a 16:9 height.
     * For example, a width of 1080 px gives 1080 * 9 / 16 = 607.5, truncated to 607. Landscape:
     * the player fills its parent. Other orientation values change nothing.
     */
    private fun updateLayoutForOrientation() {
        if (findViewById<AliyunPlayerView>(R.id.aliyunPlayerView) == null) {
            return
        }
        val config = resources.configuration
        when (config.orientation) {
            Configuration.ORIENTATION_PORTRAIT -> {
                // 竖屏
                window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
                findViewById<AliyunPlayerView>(R.id.aliyunPlayerView).setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE)
                // The cast needs the player's parent to be a LinearLayout.
                val layoutParams = findViewById<AliyunPlayerView>(R.id.aliyunPlayerView).layoutParams
                (layoutParams as LinearLayout.LayoutParams).height =
                    (DisplayUtils.getScreenWidth(this) * 9.0f / 16).toInt()
                layoutParams.width = LinearLayout.LayoutParams.MATCH_PARENT
            }
            Configuration.ORIENTATION_LANDSCAPE -> {
                // 横屏
                if (!CallPhoneHelper.isTablet()) {
                    // Only non-tablets go fullscreen with immersive sticky system bars; tablets
                    // keep their bars and just enlarge the player.
                    window.setFlags(
                        WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN
                    )
                    findViewById<AliyunPlayerView>(R.id.aliyunPlayerView).setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                or View.SYSTEM_UI_FLAG_FULLSCREEN
                                or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    )
                }
                val layoutParams =
                    findViewById<AliyunPlayerView>(R.id.aliyunPlayerView).layoutParams
                (layoutParams as LinearLayout.LayoutParams).height =
                    LinearLayout.LayoutParams.MATCH_PARENT
                layoutParams.width =
                    LinearLayout.LayoutParams.MATCH_PARENT
            }
            else -> {
            }
        }
    }

    private fun init() {
        webViewHelper =
            WebViewHelper(this, findViewById<CustomWebView>(R.id.webView))
        webViewHelper
            .setEventUIHandler(object : WebViewContract.IEventUIHandler {
                // Other message ids are ignored, and every call returns an empty string to the
                // page.
                override fun passDataToApp(msgId: Int, data: JsonObject): String {
                    // 53: the web page reports the current video's info
                    if (msgId == 53) {
                        updateVideoInfo(data.toJsonString())
                    }
                    return ""
                }
            })

        // Keeps the screen awake while the lesson is shown.
        findViewById<AliyunPlayerView>(R.id.aliyunPlayerView).setKeepScreenOn(true)
        // Starting playback and seeking are tied to the prepared callback, so the saved position
        // is applied once the new source is ready.
        findViewById<AliyunPlayerView>(R.id.aliyunPlayerView).setOnPreparedListener { resumePlayback() }
        // When playback completes, the page is told through notifyPlayEnded.
        findViewById<AliyunPlayerView>(R.id.aliyunPlayerView).setOnCompletionListener { onPlaybackCompleted() }
        findViewById<AliyunPlayerView>(R.id.aliyunPlayerView).setOnBuyEvent(object :
            AliyunPlayerView.OnBuyListener {
            override fun onBuy() {
                buyVip()
            }
        })
        findViewById<AliyunPlayerView>(R.id.aliyunPlayerView)
            .setFaqFeedbackBtnClickListener { v -> openFeedback(v) }
    }

    /**
     * A non-playable video shows the buy dialog and stops playback now, and the player is started
     * later from the handler queue. Any other case builds a local source from the URL and title
     * and posts it to the player.
     */
    private fun playVideo(videoInfo: VideoInfo?) {
        if (videoInfo != null && !videoInfo.canPlay) {
            showBuyVipDialog()
            uiHandler().post { this.startPlayer() }
            findViewById<AliyunPlayerView>(R.id.aliyunPlayerView).stopPlay()
            return
        }

        val builder = AliyunLocalSource.AliyunLocalSourceBuilder()
        builder.setSource(videoInfo?.videoUrl)
        builder.setTitle(videoInfo?.videoName)
        if (!TextUtils.isEmpty(videoInfo?.referer)) {
            // The referer is set on the player before the posted source reaches it.
            findViewById<AliyunPlayerView>(R.id.aliyunPlayerView).setReferer(videoInfo?.referer!!)
        }
        val source = builder.build()
        // The source is handed to the player later from the handler queue, not within this call.
        uiHandler().post { setLocalSourceToPlayer(source) }
    }

    private fun startPlayer() {
        findViewById<AliyunPlayerView>(R.id.aliyunPlayerView).startPlayer()
    }

    private fun setLocalSourceToPlayer(aliyunLocalSource: AliyunLocalSource) {
        findViewById<AliyunPlayerView>(R.id.aliyunPlayerView)
            .setLocalSource(aliyunLocalSource)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onProductBuySucceedMessage(info: ProductBuyMessage?) {
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onThirdpartyPayCompleted(result: PayResultEvent) {
        // Failed payments are ignored. On success the page is told, the current video is marked
        // playable and replayed, the page is reloaded, VIP status is refreshed and the sales-pack
        // result is requested again.
        eventbusObserver.onEvent(result) { data ->
            if (!(data as PayResultEvent).isSuccess()) {
                return@onEvent
            }

            if (findViewById<CustomWebView>(R.id.webView) != null) {
                // 7: tells the web page that the VIP purchase finished
                webViewHelper
                    .sendMessage(7, "")
            }

            // The video is unlocked locally right away, without waiting for the VIP refresh below
            // to finish.
            videoInfo?.canPlay = true
            playVideo(videoInfo)
            loadWebPage()
            // 刷新 VIP 状态
            UserBiz.getInstance().refreshVipStatus(this) {
                // 刷新状态完毕后
            }
            DiscoveryBiz.instance
                .loadSalesPackResult(
                    this,
                    videoInfo?.productId ?: "",
                    videoInfo?.salesPackType.toString()
                )
        }
    }

    /**
     * Gaining or losing focus re-applies the layout, so the system bar flags are set again after
     * dialogs or other windows.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        updateLayoutForOrientation()
    }
}

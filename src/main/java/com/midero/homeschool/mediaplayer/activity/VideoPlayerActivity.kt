/*
 * Plays a single video full screen, with its url passed in the intent extra "key_url". start
 * checks the url and then launches the activity. onCreate sets up the player view and then reads
 * the url and loads it as a local source. The player starts as soon as it is prepared. When
 * playback completes, an event carrying the url is posted and the screen closes. Lifecycle and key
 * events are forwarded to the player view, and a new intent with a url reloads playback.
 */
package com.midero.homeschool.mediaplayer.activity

import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.Window
import android.view.WindowManager
import com.aliyun.vodplayer.media.AliyunLocalSource
import com.midero.homeschool.BaseActivity
import com.midero.homeschool.R
import com.midero.homeschool.mediaplayer.utils.OrientationWatchDog
import com.midero.homeschool.mediaplayer.view.AliyunPlayerView
import com.midero.homeschool.mediaplayer.view.AliyunScreenMode
import com.midero.homeschool.mediaplayer.view.control.ControlView
import com.midero.homeschool.util.ActivityNavigator
import com.midero.homeschool.util.EventBus
import com.midero.homeschool.util.showToastText
import j5.UrlEvent
import kotlinx.android.synthetic.main.activity_video_player.*

class VideoPlayerActivity : BaseActivity() {
    // Empty until an intent supplies "key_url"; the completion event sends this value.
    var url = ""
        private set

    companion object{
        fun start(activity: BaseActivity, url:String?) {
            // A null or empty url shows a toast and opens nothing.
            if (url == null || url.isNullOrEmpty()) {
                showToastText(activity, "Url is empty!")
                return;
            }
            var bundle = Bundle()
            bundle.putString("key_url", url)
            ActivityNavigator.startActivity(activity, VideoPlayerActivity::class.java, bundle,
                -1)
        }
    }

    private fun init() {
        // 保持屏幕常亮
        aliyunPlayerView.setKeepScreenOn(true)
        // 准备完成
        aliyunPlayerView.setOnPreparedListener(this::onPlayerPrepared)
        aliyunPlayerView.setupNetworkTip()
        aliyunPlayerView.setupWatermark()
        //全屏显示
        aliyunPlayerView.changeScreenMode(AliyunScreenMode.Full)
        //播放停止
        aliyunPlayerView.setOnCompletionListener(this::onPlaybackCompleted)
        //返回事件
        aliyunPlayerView.mControlView?.setOnBackClickListener(object : ControlView.OnBackClickListener {
            override fun onClick() {
                goBack()
            }
        })
    }

    private fun loadSource() {
        val source = AliyunLocalSource.AliyunLocalSourceBuilder().apply {
            this.setSource(url)
            this.setTitle("")
        }.build()
        // Applied in a runnable posted to uiHandler, so the source is set later rather than inside
        // this call.
        uiHandler().post {
            applyLocalSource(source)
        }
    }

    private fun applyLocalSource(source: AliyunLocalSource) {
        with(aliyunPlayerView!!) {
            setLocalSource(source)
        }
    }

    //视频准备完成时
    private fun onPlayerPrepared() {
        aliyunPlayerView.start()
    }

    //视频播放停止时
    private fun onPlaybackCompleted() {
        // Reports which url finished before leaving the screen.
        EventBus.post(
            UrlEvent(
                url
            )
        )
        goBack()
    }

    private fun loadUrlFromIntent() {
        if (intent.hasExtra("key_url")) {
            // A missing string value becomes an empty url rather than null.
            url = intent.getStringExtra("key_url") ?: ""
            loadSource()
        }
    }

    override protected fun onCreate(bundle: Bundle?) {
        //设置全屏
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        );
        // The window feature and fullscreen flags are set before setContentView, which Android
        // requires for requestWindowFeature.
        super.onCreate(bundle)
        setContentView(R.layout.activity_video_player)
        init()
        // Runs after init so the prepared and completion listeners are in place before any source
        // is loaded.
        loadUrlFromIntent()
    }

    override protected fun onStop() {
        super.onStop()
        //停止播放
        if (aliyunPlayerView != null) {
            aliyunPlayerView!!.onStop()
        }
    }

    override protected fun onStart() {
        super.onStart()
        onPlayerVisibilityChanged(true)
    }

    override protected fun onDestroy() {
        if (aliyunPlayerView != null) {
            aliyunPlayerView!!.onDestroy()
        }
        super.onDestroy()
    }

    override fun onPlayerVisibilityChanged(visible: Boolean) {
        getFloatingDragger()?.hideCloseView() ?: return
    }

    // If the player view returns false, the key is consumed and the default handling is skipped;
    // with no player view, the default handling runs.
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        var result = true
        if (aliyunPlayerView != null) {
            result = aliyunPlayerView!!.onKeyDown(keyCode, event)
        }
        return if (result) super.onKeyDown(keyCode, event) else false
    }

    override protected fun onResume() {
        super.onResume()
        //回复播放
        if (aliyunPlayerView != null) {
            aliyunPlayerView!!.onResume()
            // The orientation watcher is restarted on every resume, if the player view has one.
            val mOrientationWatchDog: OrientationWatchDog? =
                aliyunPlayerView!!.mOrientationWatchDog
            if (null != mOrientationWatchDog) {
                mOrientationWatchDog.startWatch()
            }
        }
    }

    override protected fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent);
        // Reloads with the new url; the activity's own intent is left unchanged.
        if (intent != null && intent.hasExtra("key_url")) {
            url = intent.getStringExtra("key_url") ?: ""
            loadSource()
        }
    }
}

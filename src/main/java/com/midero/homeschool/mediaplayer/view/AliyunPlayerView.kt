package com.midero.homeschool.mediaplayer.view

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.view.KeyEvent
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.aliyun.vodplayer.media.AliyunLocalSource
import com.aliyun.vodplayer.media.AliyunVodPlayer
import com.aliyun.vodplayer.media.IAliyunVodPlayer
import com.midero.homeschool.R
import com.midero.homeschool.mediaplayer.utils.OrientationWatchDog
import com.midero.homeschool.mediaplayer.view.control.ControlView

/**
 * The video player view: a surface for the VOD player, a feedback button and a buy button that shows while a
 * locked video is stopped ([stopPlay]). Playback pauses at onStop and resumes at onResume.
 */
class AliyunPlayerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    FrameLayout(context, attrs, defStyleAttr) {
    private val player: IAliyunVodPlayer = AliyunVodPlayer(context)
    private val buyButton = TextView(context)
    private val feedbackButton = TextView(context)
    private var onPrepared: (() -> Unit)? = null
    private var onCompletion: (() -> Unit)? = null
    private var onBuyListener: OnBuyListener? = null
    private var pausedByStop = false

    /** The control bar with its back button, shown in [AliyunScreenMode.Full]. */
    @JvmField
    var mControlView: ControlView? = ControlView(context)
    @JvmField
    var mOrientationWatchDog: OrientationWatchDog? = OrientationWatchDog(context)

    interface OnBuyListener {
        fun onBuy()
    }

    init {
        setBackgroundColor(Color.BLACK)
        val surfaceView = SurfaceView(context)
        surfaceView.holder.addCallback(object : SurfaceHolder.Callback {
            override fun surfaceCreated(holder: SurfaceHolder) = player.setDisplay(holder)
            override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}
            override fun surfaceDestroyed(holder: SurfaceHolder) = player.setDisplay(null)
        })
        addView(surfaceView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER))
        buyButton.setText(R.string.buy_vip_btn)
        buyButton.setTextColor(Color.WHITE)
        buyButton.setBackgroundColor(context.resources.getColor(R.color.colorAccent))
        buyButton.setPadding(32, 16, 32, 16)
        buyButton.visibility = View.GONE
        buyButton.setOnClickListener { onBuyListener?.onBuy() }
        addView(buyButton, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        feedbackButton.setText(R.string.player_feedback)
        feedbackButton.setTextColor(Color.WHITE)
        feedbackButton.setPadding(24, 16, 24, 16)
        addView(feedbackButton, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.END))
        mControlView!!.visibility = View.GONE
        addView(mControlView, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.START))
        player.setOnPreparedListener { onPrepared?.invoke() }
        player.setOnCompletionListener { onCompletion?.invoke() }
    }

    fun setOnPreparedListener(listener: () -> Unit) {
        onPrepared = listener
    }

    fun setOnCompletionListener(listener: () -> Unit) {
        onCompletion = listener
    }

    fun setOnBuyEvent(listener: OnBuyListener) {
        onBuyListener = listener
    }

    fun setFaqFeedbackBtnClickListener(listener: (View) -> Unit) {
        feedbackButton.setOnClickListener(listener)
    }

    /** No tip: the player does not tell mobile data from other networks. */
    fun setupNetworkTip() {}

    /** No watermark over the picture. */
    fun setupWatermark() {}

    fun changeScreenMode(mode: AliyunScreenMode) {
        mControlView?.visibility = if (mode == AliyunScreenMode.Full) View.VISIBLE else View.GONE
    }

    fun setReferer(referer: String) {
        player.setReferer(referer)
    }

    /** Loads the source; [setOnPreparedListener]'s listener runs when it can play. */
    fun setLocalSource(source: AliyunLocalSource) {
        buyButton.visibility = View.GONE
        pausedByStop = false
        player.prepareAsync(source)
    }

    fun play() {
        if (player.playerState == IAliyunVodPlayer.PlayerState.Paused) player.resume() else player.start()
    }

    fun start() {
        player.start()
    }

    /** Starts a loaded source; after [stopPlay] there is nothing to start. */
    fun startPlayer() {
        player.start()
    }

    fun seekTo(position: Long) {
        player.seekTo(position.toInt())
    }

    val currentPosition: Long
        get() = player.currentPosition

    /** Stops playback and offers the buy button. */
    fun stopPlay() {
        player.stop()
        pausedByStop = false
        buyButton.visibility = View.VISIBLE
    }

    fun onResume() {
        if (pausedByStop) player.resume()
        pausedByStop = false
    }

    fun onStop() {
        if (player.playerState == IAliyunVodPlayer.PlayerState.Started) {
            player.pause()
            pausedByStop = true
        }
    }

    fun onDestroy() {
        mOrientationWatchDog?.disable()
        player.release()
    }

    /** The view takes no keys itself, so the activity handles them as usual. */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean = true
}

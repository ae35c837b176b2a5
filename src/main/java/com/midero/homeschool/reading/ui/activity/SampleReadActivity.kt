/*
 * Plays the current chapter's media alongside a web page, and moves on to the next chapter when
 * playback ends. Media and chapter data come from ReadingViewModel.current(), and the page is
 * loaded through WebViewHelper. Playback starts automatically only once both the page and the
 * player are ready. Two paths meet here: onPrepared sets pageReady and starts if the loading
 * dialog is already hidden, and setTitleInfo hides the loading dialog and starts if pageReady is
 * set. Player callbacks feed the seek bar through the UI handler, and seeking, pageReady and
 * playable gate that flow.
 */
package com.midero.homeschool.reading.ui.activity

import android.content.DialogInterface
import android.graphics.Color
import android.os.Bundle
import android.text.format.DateUtils
import android.view.View
import android.widget.SeekBar
import androidx.lifecycle.ViewModelProviders
import com.google.gson.JsonObject
import com.midero.homeschool.BaseActivity
import com.midero.homeschool.R
import com.midero.homeschool.main.ui.view.CustomDialog
import com.midero.homeschool.main.ui.view.CustomWebView
import com.midero.homeschool.main.webengine.WebViewContract
import com.midero.homeschool.main.webengine.WebViewHelper
import com.midero.homeschool.reading.ui.fragment.ReadCompleteDialogFragment
import com.midero.homeschool.reading.viewmodel.ReadingViewModel
import com.midero.homeschool.system.AppConfig
import com.midero.homeschool.util.ActivityNavigator
import com.midero.homeschool.util.LogUtil
import com.midero.homeschool.util.StatusBarHelper
import com.midero.homeschool.util.showToastText
import com.midero.mediaplayer.AliVodPlayerHelper
import com.midero.toolkit.util.dpToPx
import com.midero.toolkit.view.RectangleShadowDrawable
import kotlinx.android.synthetic.main.activity_sample_read.*
import kotlin.LazyThreadSafetyMode

/**
 * desc   : 样题链接展示容器，可以播放
 */
class SampleReadActivity : BaseActivity() {

    companion object {
        fun start(activity: BaseActivity) {
            ActivityNavigator.startActivity(activity, SampleReadActivity::class.java)
        }
    }

    /**
     * ViewModelProviders.of(this) scopes the instance to this activity. Chapter data itself is
     * read from the static ReadingViewModel.current().
     */
    private val readingViewModel: ReadingViewModel by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        ViewModelProviders.of(this).get(ReadingViewModel::class.java)
    }
    /**
     * True from the moment the user grabs the seek bar until 3 seconds after release. While it is
     * true, scheduleProgressUpdate leaves the bar alone.
     */
    var seeking = false
    /**
     * Set once the player has prepared its media. Read by setTitleInfo to decide whether the page
     * load should start playback.
     */
    var pageReady = false
    /**
     * When false, onPrepared prepares the media without starting it. The retry button then starts
     * it directly.
     */
    var playable = true
    lateinit var aliVodPlayerHelper: AliVodPlayerHelper
    private lateinit var webViewHelper: WebViewHelper

    /**
     *  当前播放结束了：请求下一个内容，需要提示完成时弹出完成对话框，
     *  否则重新准备播放器并显示重试按钮
     */
    private fun handlePlayComplete() {
        ivPlayOrPause.setImageResource(R.mipmap.icon_pause)
        // The current chapter is marked read first. Only in its callback is the next chapter
        // requested, and that callback decides between the dialog and the retry state.
        readingViewModel.markChapterRead(
            this,
            ReadingViewModel.current().learningListId,
            ReadingViewModel.current().contentId,
            ReadingViewModel.current().readBean?.id
        ) { response ->
            readingViewModel.requestNextChapter(
                this,
                ReadingViewModel.current().learningListId,
                ReadingViewModel.current().contentId
            ) {
                if (readingViewModel.shouldShowComplete()) {
                    ReadCompleteDialogFragment.show(
                        this,
                        title = getString(R.string.play_done),
                        message = getString(R.string.play_done_tips),
                        positiveText = getString(R.string.next_chapter),
                        negativeText = getString(R.string.complete),
                        negativeListener = ::onQuitRequested,
                        positiveListener = ::playNextChapter
                    )
                } else {
                    // The player is re-prepared but held paused. Playback waits for the retry
                    // button, which restores llControl.
                    this.playable = false
                    setupPlayer()
                    ivPlayOrPause.setImageResource(R.mipmap.icon_pause)
                    llControl.visibility = View.GONE
                    llRetry.visibility = View.VISIBLE
                }
            }
        }
    }

    private fun playNextChapter(dialog: DialogInterface, which: Int) {
        // Prepares the next chapter's media URL and reloads the page. Playback then resumes
        // through the usual onPrepared/setTitleInfo path.
        aliVodPlayerHelper.prepare(ReadingViewModel.current().readBean?.media?.url)
        webViewHelper.loadUrl(AppConfig.sampleReadUrl())
    }

    private fun onQuitRequested(dialog: DialogInterface, which: Int) {
        // 放弃学习
        this.goBack()
    }

    /**
     * Replies to the page's pinyin request with message type 10. A null pinyin is sent as the text
     * "null".
     */
    private fun sendPinyin() {
        val pinYin = ReadingViewModel.current().readBean?.pinyin
        this.webViewHelper.sendMessage(
            10,
            pinYin.toString()
        )
    }

    /**
     * Toggles playback based on the player's live state. The icon is set to match the new state.
     */
    private fun onPlayPauseClick(view: View) {
        if (aliVodPlayerHelper.isPlaying()) {
            aliVodPlayerHelper.pause()
            ivPlayOrPause.setImageResource(R.mipmap.icon_pause)
        } else {
            aliVodPlayerHelper.start()
            ivPlayOrPause.setImageResource(R.mipmap.icon_playing)
        }
    }

    /**
     * Starts playback directly without checking playable, which handlePlayComplete cleared.
     */
    private fun onRetryClick(view: View) {
        llControl.visibility = View.VISIBLE
        llRetry.visibility = View.GONE
        aliVodPlayerHelper.start()
        ivPlayOrPause.setImageResource(R.mipmap.icon_playing)
    }

    private fun onReadClick(view: View) {
        ReadMainActivity.start(this)
        // Finishing removes this page from the back stack, so returning from ReadMainActivity does
        // not come back here.
        finish()
    }

    private fun setupPlayer() {
        aliVodPlayerHelper.prepare(ReadingViewModel.current().readBean?.media?.url)
        // setupPlayer replaces any earlier callback on each call, and handlePlayComplete calls it
        // again.
        aliVodPlayerHelper.setPlayerCallback(object : AliVodPlayerHelper.PlayerCallback {
            override fun onPlayStart() {
                scheduleProgressUpdate()
            }

            override fun onCompletion() {
                handlePlayComplete()
            }

            override fun onError(error: String) {
                showToastText(error)
            }

            override fun onPlayResume() {
                super.onPlayResume()
                ivPlayOrPause.setImageResource(R.mipmap.icon_playing)
            }

            override fun onPrepared() {
                pageReady = true
                // If the loading dialog is still showing, the page is not ready yet. Starting is
                // then left to setTitleInfo, which sees pageReady set here.
                if (!loadingDialog().isShowing && playable) {
                    aliVodPlayerHelper.start()
                    ivPlayOrPause.setImageResource(R.mipmap.icon_playing)
                }
                aliVodPlayerHelper.startProgressTimer()
                updateDuration()
            }
        })
    }

    /**
     * The progress timer is stopped before the player is stopped and released.
     */
    private fun releasePlayer() {
        aliVodPlayerHelper.stopProgressTimer()
        aliVodPlayerHelper.stop()
        aliVodPlayerHelper.release()
    }

    private fun updateDuration() {
        // Duration is in milliseconds and becomes the seek bar's max. formatElapsedTime takes
        // seconds, so 125000 ms shows as "02:05". Without a player, the duration is 0 and shows
        // "00:00".
        val duration = aliVodPlayerHelper.getPlayer()?.duration ?: 0L
        progress.max = duration.toInt()
        tv_end.text = DateUtils.formatElapsedTime(duration / 1000)
    }

    fun scheduleProgressUpdate() {
        if (seeking) {
            return
        }
        // Positions are read on the calling thread, and only the view update is posted to the UI
        // handler.
        var progress = aliVodPlayerHelper.getCurrentPosition()
        val bufferedPosition = aliVodPlayerHelper.getBufferedPosition()
        uiHandler().post {
            updateProgress(progress, bufferedPosition)
        }
    }

    private fun updateProgress(progress: Long, bufferedPosition: Long) {
        LogUtil.d("progress:${progress / 1000}")
        // Primary progress is the play position and secondary progress is the buffered position,
        // both in milliseconds to match the max set in updateDuration.
        this.progress.progress = progress.toInt()
        this.progress.secondaryProgress = bufferedPosition.toInt()
        tv_current.text = DateUtils.formatElapsedTime(progress / 1000)
    }

    private fun init() {
        aliVodPlayerHelper = AliVodPlayerHelper(this)
        webViewHelper = WebViewHelper(this, webContent)
        this.webViewHelper.setEventUIHandler(object : WebViewContract.IEventUIHandler {
            override fun passDataToApp(eventType: Int, data: JsonObject?): String {
                // Only event type 44 triggers a pinyin reply. Every event gets the same return
                // value.
                if (eventType == 44) {
                    // websvr 主动获取pinyin
                    sendPinyin()
                }
                return ""
            }

            override fun setTitleInfo(info: WebViewContract.WebTitleInfo?) {
                super.setTitleInfo(info)
                // Receiving the page title is treated as the page having finished loading.
                this@SampleReadActivity.hideLoading()
                if (pageReady && playable) {
                    aliVodPlayerHelper.start()
                    ivPlayOrPause.setImageResource(R.mipmap.icon_playing)
                    aliVodPlayerHelper.startProgressTimer()
                }
            }
        })
        // Showing the loading dialog before setupPlayer makes onPrepared defer auto-start until
        // the page reports in.
        this.showLoading()

        setupPlayer()

        ivPlayOrPause.setOnClickListener {
            onPlayPauseClick(it)
        }
        progress.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {

            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // Runs for both user drags and programmatic updates. Integer division truncates
                // the time, so 59999 ms shows as "00:59".
                tv_current.text = DateUtils.formatElapsedTime((progress / 1000).toLong())
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
                seeking = true
            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                // Seeks to the bar's current value in milliseconds.
                aliVodPlayerHelper.seekTo(progress.progress.toLong())
                // Clearing seeking 3 seconds later means position reports in that window don't
                // move the thumb.
                uiHandler().postDelayed({
                    seeking = false
                }, 3000)
            }
        })
        StatusBarHelper.setStatusBarColor(this, Color.parseColor("#FFFCF6"))
        this.webContent.setBackgroundColor(Color.parseColor("#FFFCF6"))
        CustomWebView.applyBackground(this.webContent, "#FFFCF6")
        RectangleShadowDrawable.setShadowDrawable(
            llControl, intArrayOf(Color.parseColor("#fffef9")),
            shadowRadius = dpToPx(16f)
        )
        RectangleShadowDrawable.setShadowDrawable(
            llRetryRead,
            intArrayOf(Color.parseColor("#fffef9")),
            radius = dpToPx(40f)
        )
        RectangleShadowDrawable.setShadowDrawable(
            llRead,
            intArrayOf(Color.parseColor("#fffef9")),
            radius = dpToPx(40f)
        )
        llRetryRead.setOnClickListener {
            onRetryClick(it)
        }
        llRead.setOnClickListener {
            onReadClick(it)
        }
        // The read button appears only when readBean reports isReading as true. A missing readBean
        // hides it.
        llRead.visibility = if (ReadingViewModel.current().readBean?.isReading == true) {
            View.VISIBLE
        } else {
            View.GONE
        }
    }

    override fun goBack() {
        // While nothing is playing, leaving is immediate. During playback, the user must confirm
        // in a dialog first.
        if (!aliVodPlayerHelper.isPlaying()) {
            super.goBack()
            return
        }
        // 停留在本页面
        CustomDialog.show(
            this, R.string.quit_read, R.string.quit_read_tips,
            R.string.read_continue, R.string.quit, ::onCancelClick, ::onQuitConfirmed
        )
    }

    private fun onCancelClick(dialogInterface: DialogInterface, which: Int) {}

    /**
     * Quitting only finishes the activity. The player is released in onDestroy.
     */
    private fun onQuitConfirmed(dialogInterface: DialogInterface, which: Int) {
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A completion dialog rebuilt with this page acts on this page.
        supportFragmentManager.fragments.filterIsInstance<ReadCompleteDialogFragment>().forEach {
            it.positiveListener = DialogInterface.OnClickListener(::playNextChapter)
            it.negativeListener = DialogInterface.OnClickListener(::onQuitRequested)
        }
        setContentView(R.layout.activity_sample_read)
        init()
        // The page loads after init has registered the event handler, so early page events are
        // handled.
        this.webViewHelper.loadUrl(AppConfig.sampleReadUrl())
    }

    override fun onDestroy() {
        LogUtil.d()
        super.onDestroy()
        // The player is released after the base class's onDestroy.
        releasePlayer()
    }
}

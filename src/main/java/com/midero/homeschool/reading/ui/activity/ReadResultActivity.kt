/*
 * Shows the outcome of one reading assessment held in the shared ReadingViewModel.current() state.
 * onCreate copies userReadResult into readResultBean, saves it through the view model and averages
 * its per-line scores into a rating and image. It then loads the result web page, which asks for
 * the answer and receives the current pinyin object with that result attached. Finish and the back
 * key both return to the reading list, and onDestroy clears the shared result.
 */
package com.midero.homeschool.reading.ui.activity

import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.activity.viewModels
import com.google.gson.JsonObject
import com.midero.homeschool.BaseActivity
import com.midero.homeschool.R
import com.midero.homeschool.bindView
import com.midero.homeschool.main.ui.view.CustomWebView
import com.midero.homeschool.main.webengine.WebViewContract
import com.midero.homeschool.main.webengine.WebViewHelper
import com.midero.homeschool.reading.model.ReadResultBean
import com.midero.homeschool.reading.model.ScoreResultStr
import com.midero.homeschool.reading.ui.AudioPlayController
import com.midero.homeschool.reading.viewmodel.ReadingViewModel
import com.midero.homeschool.system.AppConfig
import com.midero.homeschool.util.ActivityNavigator
import com.midero.homeschool.util.StatusBarHelper
import com.midero.homeschool.util.showToastText
import com.midero.homeschool.view.SlidingView
import com.midero.mediaplayer.AliVodPlayerHelper
import com.midero.toolkit.util.dpToPx
import com.midero.toolkit.util.singleClick

class ReadResultActivity : BaseActivity() {
    /**
     * Set once in initData; when null, the score views keep their layout defaults and playback
     * does nothing.
     */
    private var readResultBean: ReadResultBean? = null
    private val webContentView: CustomWebView by bindView(net.yiqijiao.ctb.R.id.webContent)
    private val webViewHelper: WebViewHelper by lazy {
        WebViewHelper(this, webContentView)
    }
    /**
     * Lazily built; both callbacks reset the button to its idle play label and icon, and errors
     * also show a toast.
     */
    private val playController: AudioPlayController by lazy {
        AudioPlayController(this, object : AliVodPlayerHelper.PlayerCallback {
            override fun onCompletion() {
                findViewById<TextView>(R.id.tvPlayStatus).setText(R.string.play_record)
                findViewById<ImageView>(R.id.imgPlayStatusView).setImageResource(R.mipmap.icon_pause)
            }

            override fun onError(error: String) {
                showToastText(this@ReadResultActivity, error)
                findViewById<TextView>(R.id.tvPlayStatus).setText(R.string.play_record)
                findViewById<ImageView>(R.id.imgPlayStatusView).setImageResource(R.mipmap.icon_pause)
            }
        })
    }
    private val viewModel: ReadingViewModel by viewModels()

    companion object {
        fun start(activity: BaseActivity) {
            ActivityNavigator.startActivity(activity, ReadResultActivity::class.java, Bundle(), 0, clozeLastPage = false)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        setSwipeBackEnabled(false)

        StatusBarHelper.setTransparent(this)

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_read_result)

        // Reading the lazy property here creates the controller and lets it receive this
        // activity's lifecycle events.
        lifecycle.addObserver(playController)

        // initData runs before init, so readResultBean is already set when the loaded page asks
        // for the answer.
        initData()
        init()
    }

    override fun onGlobalLayoutComplete(rootView: View) {
        super.onGlobalLayoutComplete(rootView)
        // Lowest drawer height is the parent height minus the score board and a 10 dp gap; a 1000
        // px parent, a 300 px board and 10 dp at density 3 give 670 px.
        val minHeight =
            (findViewById<SlidingView>(R.id.slidingdrawer).parent as View).height - findViewById<LinearLayout>(
                R.id.resultInfoBoardLayout
            ).height - dpToPx(10f)
        findViewById<SlidingView>(R.id.slidingdrawer).setMinHeight(minHeight)
        findViewById<SlidingView>(R.id.slidingdrawer).setScrollListener(object :
            SlidingView.ScrollListener {
            override fun onPositionChanged(y: Int) {
                // The board's top margin is the drawer position less its drag range: 0 when y
                // equals dragRange and negative below it, so the board moves up with the drawer.
                val params = findViewById<LinearLayout>(R.id.resultInfoBoardLayout).layoutParams as RelativeLayout.LayoutParams
                params.topMargin = y - findViewById<SlidingView>(R.id.slidingdrawer).dragRange
                findViewById<LinearLayout>(R.id.resultInfoBoardLayout).layoutParams = params
            }
        })

    }

    override fun onDestroy() {
        super.onDestroy()
        // Drops the shared result so later screens do not read this assessment again.
        ReadingViewModel.current().userReadResult = null
    }

    private fun init() {
        webViewHelper.setEventUIHandler(object : WebViewContract.IEventUIHandler{
            override fun passDataToApp(actionId: Int, data: JsonObject?): String {
                // Only action 45 is handled, by sending the answer; other ids are ignored and each
                // call returns an empty string.
                when (actionId) {
                    45 -> {
                        sendAnswerToWeb()
                    }
                }
                return ""
            }

        })
        webViewHelper.loadUrl(AppConfig.readResultPageUrl())
        // Stopping releases the controller rather than pausing, so the next press calls play with
        // the URL again.
        findViewById<LinearLayout>(R.id.btnPlayRecord).singleClick {
            if (!playController.isPlaying()) {
                playResultAudio()
                findViewById<TextView>(R.id.tvPlayStatus).setText(R.string.pause_record)
                findViewById<ImageView>(R.id.imgPlayStatusView).setImageResource(R.mipmap.icon_playing)
            } else {
                playController.release()
                findViewById<TextView>(R.id.tvPlayStatus).setText(R.string.play_record)
                findViewById<ImageView>(R.id.imgPlayStatusView).setImageResource(R.mipmap.icon_pause)
            }
        }

        //完成按钮
        findViewById<TextView>(R.id.tvNext).setText(R.string.complete)
        findViewById<TextView>(R.id.tvNext).singleClick {
            goBack()
        }
    }

    private fun sendAnswerToWeb() {
        val currentData = ReadingViewModel.current()
        // Attaches the result under "answer" to the current item's pinyin object and sends it to
        // the page as message 11.
        val pinyinData = (currentData.readBean?.pinyin as JsonObject)
        pinyinData.add("answer", readResultBean?.result)
        webViewHelper.sendMessage(
            11, pinyinData.toString()
        )
    }

    private fun initData() {
        readResultBean = ReadingViewModel.current().userReadResult
        // The callback hands the saved record's history and record ids to setHistoryId and
        // setRecordId.
        viewModel.saveReadResult(this, ReadingViewModel.current(),readResultBean) {
            setHistoryId(it.historyId)
            setRecordId(it.recordId)
        }
        readResultBean?.run {
            // Without a lines array, initData returns and leaves the rating and image views
            // untouched.
            val lines = result?.get("lines")?.asJsonArray ?: return
            val size = lines.size()
            var sumPronunciation = 0.0
            var sumFluency = 0.0
            // Averages both scores over all lines: lines scored (80, 60) and (70, 90) give 75 and
            // 75, passing both 70 thresholds and showing the excellent image. An empty array gives
            // 0/0, which is NaN, fails both checks and shows the fighting image.
            for (i in 0 until size) {
                lines.get(i).asJsonObject.run {
                    sumPronunciation += get("pronunciation").asDouble
                    sumFluency += get("fluency").asDouble
                }
            }
            sumPronunciation /= size
            sumFluency /= size
            val score = ScoreResultStr(sumPronunciation, sumFluency)
            findViewById<TextView>(R.id.resultInfoRatingStr).text = score.text
            if (sumPronunciation >= 70 && sumFluency >= 70) {
                findViewById<ImageView>(R.id.ivResult).setImageResource(R.mipmap.result_img_excellent)
            } else {
                findViewById<ImageView>(R.id.ivResult).setImageResource(R.mipmap.result_img_fighting)
            }
        }
    }

    /**
     * 播放测评的音频
     */
    private fun playResultAudio() {
        val url = readResultBean?.resultUrl
        if (url.isNullOrEmpty()) {
            return
        }
        playController.play(url)
    }

    override fun goBack() {
        // Reopens the reading list for the list and content ids in the shared state, then closes
        // this screen.
        ReadListActivity.start(
            this,
            ReadingViewModel.current().learningListId,
            ReadingViewModel.current().contentId
        )
        finish()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Consumes the back key so that it takes the same route as the finish button.
        if (event.keyCode == KeyEvent.KEYCODE_BACK) {
            goBack()
            return true
        }
        return super.onKeyDown(keyCode, event)
    }
    fun setHistoryId(id:String?) {

    }
    fun setRecordId(id:String?) {

    }
}

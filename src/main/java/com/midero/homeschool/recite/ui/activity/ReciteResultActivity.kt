/*
 * Shows the outcome of one recitation: a result bean arrives as an intent extra, its JSON result
 * is parsed to average per-line pronunciation and fluency, and the score drives the rating, the
 * text and the image. The result is saved through ReciteViewModel, then progress is loaded to
 * decide whether the bottom button goes to the next item or completes the list. The recorded audio
 * plays through AliVodPlayerHelper with a play/pause toggle. A web page receives the pinyin data
 * plus the answer when it sends event 45. onCreate runs initData before init so the bean's URL
 * exists when the player prepares, and onGlobalLayoutComplete sizes the drawer and loads the page.
 */
package com.midero.homeschool.recite.ui.activity

import android.os.Bundle
import android.text.TextUtils
import android.view.KeyEvent
import android.view.View
import android.widget.RelativeLayout
import androidx.lifecycle.ViewModelProviders
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.midero.homeschool.BaseActivity
import com.midero.homeschool.R
import com.midero.homeschool.main.webengine.WebViewContract
import com.midero.homeschool.main.webengine.WebViewHelper
import com.midero.homeschool.recite.model.ReciteResultBean
import com.midero.homeschool.recite.model.ScoreRating
import com.midero.homeschool.recite.model.ScoreRatingStr
import com.midero.homeschool.recite.viewmodel.ReciteViewModel
import com.midero.homeschool.system.AppConfig
import com.midero.homeschool.util.ActivityNavigator
import com.midero.homeschool.util.LogUtil
import com.midero.homeschool.util.StatusBarHelper
import com.midero.homeschool.util.showToastText
import com.midero.homeschool.view.SlidingView
import com.midero.mediaplayer.AliVodPlayerHelper
import com.midero.toolkit.util.TimeFormatter
import com.midero.toolkit.util.dpToPx
import com.midero.toolkit.util.toJsonString
import com.midero.toolkit.util.toJsonElement
import kotlinx.android.synthetic.main.activity_recite_result.*
import java.text.DecimalFormat

class ReciteResultActivity : BaseActivity() {
    private lateinit var webViewHelper: WebViewHelper
    lateinit var aliVodPlayerHelper: AliVodPlayerHelper

    /**
     * Scoped to this activity and created on first access; ReciteViewModel.currentData, by
     * contrast, is read through the class itself, so it is state shared with the other recite
     * screens.
     */
    private val reciteViewModel by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        ViewModelProviders.of(this).get(ReciteViewModel::class.java)
    }

    private fun init() {
        aliVodPlayerHelper = AliVodPlayerHelper(this)
        webViewHelper = WebViewHelper(this, webContent)
        // The page event 45 triggers postResultToWeb; every type returns an empty string.
        webViewHelper.setEventUIHandler(object : WebViewContract.IEventUIHandler {
            override fun passDataToApp(type: Int, data: JsonObject?): String {
                when (type) {
                    // the page asks for the recite result
                    45 -> {
                        postResultToWeb()

                    }
                }
                return ""
            }
        })
        // The loading indicator stays up until the player's onPrepared callback hides it.
        showLoading()
        initPlayer()
        // Text and icon track the player: while playing, the label offers pause.
        btnPlayRecord.setOnClickListener {
            if(!aliVodPlayerHelper.isPlaying()){
                aliVodPlayerHelper.start()
                tvPlayStatus.setText(R.string.pause_record)
                imgPlayStatusView.setImageResource(R.mipmap.icon_playing)
            }else{
                aliVodPlayerHelper.pause()
                tvPlayStatus.setText(R.string.play_record)
                imgPlayStatusView.setImageResource(R.mipmap.icon_pause)
            }
        }
    }

    private fun postResultToWeb() {
        // This is the JsonObject held by currentData, so the keys added here persist in it; a
        // repeated call replaces "paragraph" and "answer" because JsonObject.add overwrites an
        // existing key.
        var pinyin = ReciteViewModel.currentData.reciteBean?.pinyin as JsonObject
        // Kotlin's equals on a nullable String gives false for null, so only a non-null "part"
        // recitation sends the part list.
        if (ReciteViewModel.currentData.reciteBean?.recite.equals("part")) {
            pinyin.add("paragraph", ReciteViewModel.currentData.partList.toJsonElement())
        }
        var jsonParser = JsonParser()
        // Parsing makes "answer" a nested JSON value rather than a quoted string.
        pinyin.add("answer", jsonParser.parse(reciteResultBean?.result))
        // hand the result data to the page
        webViewHelper.sendMessage(11, pinyin.toString())
    }

    private fun initData() {
        val intent = this.intent
        // The key matches the one written by start in the companion object.
        if (intent.hasExtra("__DATA")) {
            reciteResultBean = intent.getParcelableExtra("__DATA")
            LogUtil.e("===" + reciteResultBean.toJsonString())
            // Ids are saved only for a successful, non-empty response, but progress is loaded
            // whatever the save returned; updateNextButton then picks the button's label and
            // action.
            reciteViewModel.saveReciteResult(this, ReciteViewModel.currentData
                , reciteResultBean) { data ->
                if (data != null && data.isSuccess && !TextUtils.isEmpty(data.dataAsString)) {
                    val jsonObject = data.getData() as JsonObject
                    saveHistoryId(jsonObject["historyId"].asString)
                    saveRecordId(jsonObject["recordId"].asString)
                }
                reciteViewModel.loadReciteProgress(this, ReciteViewModel.currentData.learningListId
                    , ReciteViewModel.currentData.contentId) {
                    updateNextButton()
                }
            }
        }
        // Without the extra, the score views are left unfilled and the player later prepares a
        // null URL.
        if(reciteResultBean==null){
            return
        }
        val jsonParser = JsonParser()
        // The result must be a JSON object with a "score" and a "lines" array whose entries hold
        // numeric "pronunciation" and "fluency".
        val resultInfo = jsonParser.parse(reciteResultBean!!.result!!).asJsonObject
        val linesArray = resultInfo.get("lines").asJsonArray
        var totalPron = 0.0
        var totalFlu = 0.0
        val size = linesArray.size()
        for (i in 0 until size) {
            val eachLine = linesArray[i].asJsonObject
            val pronunciation = eachLine.get("pronunciation").asDouble;
            val fluency = eachLine.get("fluency").asDouble;
            totalPron += pronunciation;
            totalFlu += fluency;
        }
        // Plain means over lines: pronunciation values of 80 and 90 give 85.0, shown as "85.00%".
        val pron = totalPron / size;
        val flu = totalFlu / size;

        val df = DecimalFormat("0.00")
        // ScoreRating turns this score into the star rating, and ScoreRatingStr turns that rating
        // into its text.
        val score = resultInfo.get("score").asFloat
        val currentRating = ScoreRating(score)
        resultInfoRatingView.rating = currentRating.rating
        resultInfoRatingStr.text = ScoreRatingStr(currentRating.rating).ratingStr
        accuracyValueView.text = "${df.format(pron)}%"
        smoothnessValueView.text = "${df.format(flu)}%"
        useTimeValueView.text = TimeFormatter.formatDuration(reciteResultBean!!.usedTime)

        // The threshold is inclusive: 90 shows the excellent image, while 89.9 shows the fighting
        // image.
        if (score >= 90) {
            ivResult.setImageResource(R.mipmap.result_img_excellent)
        } else {
            ivResult.setImageResource(R.mipmap.result_img_fighting)
        }
    }

    /**
     * Set by initData and read by postResultToWeb and by every prepare in initPlayer.
     */
    private var reciteResultBean: ReciteResultBean? = null
    private fun initPlayer() {
        aliVodPlayerHelper.setPlayerCallback(object: AliVodPlayerHelper.PlayerCallback{
            override fun onCompletion() {
                LogUtil.e("end play")
                tvPlayStatus.setText(R.string.play_record)
                imgPlayStatusView.setImageResource(R.mipmap.icon_pause)
                // After completion or an error, the callback is registered again and the same URL
                // is prepared again, so the next tap plays from the start.
                initPlayer()
            }

            override fun onError(error:String) {
                LogUtil.e("start play ===》 ${reciteResultBean?.resultUrl}")
                showToastText(this@ReciteResultActivity,error)
                tvPlayStatus.setText(R.string.play_record)
                imgPlayStatusView.setImageResource(R.mipmap.icon_pause)
                initPlayer()
            }

            override fun onPrepared() {
                LogUtil.e("prepared play")
                hideLoading()
            }

            override fun onStopped() {
                LogUtil.e("stoped play")
            }

        })
        aliVodPlayerHelper.prepare(reciteResultBean?.resultUrl)
    }

    private fun updateNextButton() {
        // This runs only after the progress load, so hasNext reflects the freshly saved result.
        if (reciteViewModel.hasNext()) {
            tvNext.setText(R.string.recite_next)
            tvNext.setOnClickListener {
                reciteViewModel.moveToNext()
                // The comparison ignores case; the !! throws if reciteBean or recite is null after
                // the move.
                if(ReciteViewModel.currentData.reciteBean?.recite?.startsWith("part",true)!!){
                    PartSelectActivity.start(this)
                }else{
                    ReciteMainActivity.start(this)
                }
            }
        } else {
            tvNext.setText(R.string.complete)
            tvNext.setOnClickListener {
                // Completing returns to the list for the same learningListId and contentId.
                ReciteListActivity.start(this, ReciteViewModel.currentData.learningListId
                    , ReciteViewModel.currentData.contentId)
            }
        }
    }

    /**
     * Opens the list for the current ids, then closes this screen.
     */
    override fun goBack() {
        ReciteListActivity.start(this, ReciteViewModel.currentData.learningListId
            , ReciteViewModel.currentData.contentId)
        finish()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {

        // Back is consumed here and routed through goBack; other keys get the default handling.
        when (event.keyCode) {
            KeyEvent.KEYCODE_BACK -> {
                goBack()
                return true
            }
            else -> return super.onKeyDown(keyCode, event)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The status bar is configured before super.onCreate runs.
        setUseDefaultStatusBar(false)
        StatusBarHelper.setTransparent(this)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_recite_result)
        // This order matters: initPlayer in init prepares reciteResultBean's resultUrl, which
        // initData sets.
        initData()
        init()
    }

    override fun onDestroy() {
        super.onDestroy()
        if(aliVodPlayerHelper != null){
            // The player is stopped, reset and released in that order when the screen is
            // destroyed.
            aliVodPlayerHelper.stop()
            aliVodPlayerHelper.reset()
            aliVodPlayerHelper.release()
        }
    }

    override fun onGlobalLayoutComplete(rootView: View) {
        // The drawer's minimum height is what is left below the result board, less 10dp. For
        // example, a 1000px parent with a 400px board and 30px for 10dp gives 570px.
        val slidingHeight =
            (slidingdrawer.parent as View).height - resultInfoBoardLayout.height - dpToPx(10f)
        slidingdrawer.setMinHeight(slidingHeight)
        slidingdrawer.setScrollListener(object : SlidingView.ScrollListener {
            override fun onPositionChanged(y: Int) {
                val l = resultInfoBoardLayout.layoutParams as RelativeLayout.LayoutParams
                // The board's top margin follows the drawer's position offset by dragRange, so the
                // board moves with the drag.
                l.topMargin = y - slidingdrawer.dragRange
                resultInfoBoardLayout.layoutParams = l
            }

            override fun onExpanded() {
            }

            override fun onCollapsed() {
            }
        })
        // A new helper replaces the one made in init, with the same event 45 handling, and the
        // page is loaded only once layout has finished.
        webViewHelper = WebViewHelper(this, webContent)
        webViewHelper.setEventUIHandler(object : WebViewContract.IEventUIHandler {
            override fun passDataToApp(type: Int, data: JsonObject?): String {
                when (type) {
                    45 -> {
                        postResultToWeb()
                    }
                }
                return ""
            }
        })
        val url = AppConfig.reciteResultPageUrl()
        webViewHelper.loadUrl(url)
    }


    companion object {
        /**
         * The bean travels under "__DATA", the key initData reads.
         */
        fun start(activity: BaseActivity, reciteResultBean: ReciteResultBean) {
            val bundle = Bundle()
            bundle.putParcelable("__DATA", reciteResultBean)
            ActivityNavigator.startActivity(activity, ReciteResultActivity::class.java, bundle)
        }
    }

    fun saveHistoryId(historyId: String?) {
    }

    fun saveRecordId(recordId: String?) {
    }
}

/*
 * Runs one read-aloud session. A web page shows the text, and taps on rlStarOrEnd start or stop an
 * OralEvalManager evaluation that reports back to this activity. The page asks for pinyin with
 * passDataToApp code 44 and receives it as message 10. onVolume drives the two voice bars. onStart
 * stamps the start time, and onStop turns it into a duration, packs the result JSON, the recording
 * path and the time into a ReadResultBean on ReadingViewModel.current(), opens ReadResultActivity
 * and finishes. recording decides whether back and restart show dialogs, and a null oralEvalSdk
 * tells toggleRecording to start rather than stop.
 */
package com.midero.homeschool.reading.ui.activity

import android.Manifest
import android.content.DialogInterface
import android.graphics.Color
import android.os.Bundle
import android.view.View
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.midero.homeschool.BaseActivity
import com.midero.homeschool.PermissionHelper
import com.midero.homeschool.main.ui.view.CustomDialog
import com.midero.homeschool.main.ui.view.CustomWebView
import com.midero.homeschool.main.webengine.WebViewContract
import com.midero.homeschool.main.webengine.WebViewHelper
import com.midero.homeschool.prestudy.ui.voiceanimation.VoiceAnimator
import com.midero.homeschool.reading.model.ReadResultBean
import com.midero.homeschool.reading.viewmodel.ReadingViewModel
import com.midero.homeschool.system.AppConfig
import com.midero.homeschool.util.ActivityNavigator
import com.midero.homeschool.util.PhoneMasker
import com.midero.homeschool.util.StatusBarHelper
import com.midero.homeschool.R
import com.unisound.edu.oraleval.sdk.sep15.IOralEvalSDK
import com.unisound.edu.oraleval.sdk.sep15.SDKError
import kotlinx.android.synthetic.main.activity_read_main.*
import oraleval.OralEvalManager

class ReadMainActivity : BaseActivity() ,IOralEvalSDK.ICallback{
    private lateinit var webViewHelper: WebViewHelper
    /**
     * Non-null from the start tap until onStop, onCancel, onError or resetRecording clears it.
     */
    private var oralEvalSdk: IOralEvalSDK? = null
    private var recording = false
    /**
     * Holds the onStart timestamp until onStop overwrites it with the elapsed milliseconds.
     */
    @Volatile
    private var startTime = 0L
    private var resultJson: String? = ""
    private var resultUrl: String? = ""
    private var interruptDialogEnabled = true //中断对话框是否打开

    companion object {
        fun start(activity: BaseActivity) {
            ActivityNavigator.startActivity(activity, ReadMainActivity::class.java)
        }
    }

    /**
     * Must run before the loadUrl call in onCreate, because webViewHelper is lateinit.
     */
    private fun init() {
        webViewHelper = WebViewHelper(this, webContent)
        webViewHelper.setEventUIHandler(object : WebViewContract.IEventUIHandler {
            override fun passDataToApp(code: Int, jsonObject: JsonObject?): String {
                when (code) {
                    // Code 44 is the only request handled; every code gets an empty string back.
                    44 -> {
                        sendPinyin()
                    }
                }
                return ""
            }

            override fun setTitleInfo(titleInfo: WebViewContract.WebTitleInfo) {
                super.setTitleInfo(titleInfo)
                updateTitle()
            }
        })
        StatusBarHelper.setStatusBarColor(this,Color.parseColor("#FFFCF6"))

        webContent.setBackgroundColor(Color.parseColor("#FFFCF6"))
        CustomWebView.applyBackground(webContent,"#FFFCF6")
    }

    private fun sendPinyin() {
        // The cast needs readBean and its pinyin to be a non-null JsonObject; otherwise it throws.
        val pinyin = ReadingViewModel.current().readBean?.pinyin as JsonObject
        webViewHelper.sendMessage(10, pinyin.toString())
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_read_main)
        if (!PermissionHelper.hasPermission(this, Manifest.permission.RECORD_AUDIO)) {
            PermissionHelper.requestPermission(this, Manifest.permission.RECORD_AUDIO)
        }
        init()
        voiceLeft.setAnimationMode(VoiceAnimator.AnimationMode.ANIMATION)
        voiceRight.setAnimationMode(VoiceAnimator.AnimationMode.ANIMATION)
        // Without the audio permission a tap only asks for it and starts nothing.
        rlStarOrEnd.setOnClickListener {
            if (!PermissionHelper.hasPermission(this, Manifest.permission.RECORD_AUDIO)) {
                PermissionHelper.requestPermission(this, Manifest.permission.RECORD_AUDIO)
            } else {
                // Called before toggleRecording, so the label flips on both start and stop taps.
                updateVoiceButton()
                toggleRecording()
            }
        }
        webViewHelper.loadUrl(AppConfig.readMainUrl())
        resetState()
    }

    override fun onDestroy() {
        super.onDestroy()
        OralEvalManager.release(this)
    }

    private fun toggleRecording() {
        if (oralEvalSdk == null) {
            oralEvalSdk = OralEvalManager.startEval(
                this,
                PhoneMasker.concat(ReadingViewModel.current().readBean?.reading), this
            )
            voiceLeft.visibility = View.VISIBLE
            voiceRight.visibility = View.VISIBLE
            recording = true
        } else {
            resetState()
            recording = false
            rlStarOrEnd.isEnabled = false
            oralEvalSdk?.stop()
            //隐藏动画
            uiHandler().postDelayed({
                voiceLeft.visibility = View.GONE
                voiceRight.visibility = View.GONE
            }, 300)
        }
    }

    /**
     * Cancels instead of stopping, so no result reaches onStop. updateVoiceButton only flips the
     * label, so this returns to the start label only when called mid-recording, with ivVoice
     * hidden.
     */
    private fun resetRecording() {
        recording = false
        oralEvalSdk?.cancel()
        oralEvalSdk = null
        voiceLeft.visibility = View.GONE
        voiceRight.visibility = View.GONE
        updateVoiceButton()
    }

    /**
     * ivVoice visibility is the only state here. Idle, it is visible with start_read; after a
     * start tap it is hidden with read_done.
     */
    private fun updateVoiceButton() {
        if (ivVoice.visibility == View.GONE) {
            ivVoice.visibility = View.VISIBLE
            tvOption.setText(R.string.start_read)
        } else {
            ivVoice.visibility = View.GONE
            tvOption.setText(R.string.read_done)
        }
    }

    override fun goBack() {
        if (!recording) {
            super.goBack()
            return
        }
        // Only while recording. The first button just closes the dialog, and the second cancels
        // the session and finishes.
        CustomDialog.show(this, R.string.quit_read, R.string.quit_read_tips1, R.string.read_continue1,
            R.string.quit,
            DialogInterface.OnClickListener { dialog, which ->
            },
            DialogInterface.OnClickListener { dialog, which ->
                resetRecording()
                finish()
            }
        )
    }

    override fun onResume() {
        super.onResume()
        // Re-enables the button that the stop path disabled.
        rlStarOrEnd.isEnabled = true
    }

    override fun onAsyncResult(oralEval: IOralEvalSDK?, result: String?) {

    }

    override fun onStartOralEval() {

    }

    override fun onAudioData(oralEval: IOralEvalSDK?, data: ByteArray?, offset: Int, length: Int) {

    }

    override fun onOpusData(oralEval: IOralEvalSDK?, data: ByteArray?, offset: Int, length: Int) {

    }

    override fun onStop(
        oralEval: IOralEvalSDK?,
        sdkResult: String?,
        resultRecordFinished: Boolean,
        resultRecordPath: String?,
        endReason: IOralEvalSDK.EndReason?
    ) {
        // For example, onStart at 1000 and onStop at 6500 leave 5500 ms as usedTime.
        startTime = (System.currentTimeMillis() - startTime)
        oralEvalSdk = null
        resultJson = sdkResult
        resultUrl = resultRecordPath
        val bean = ReadResultBean()
        // A null or empty result leaves bean.result null; otherwise the text must parse as a JSON
        // object.
        bean.result = if (resultJson.isNullOrEmpty()) null else JsonParser().parse(resultJson).asJsonObject
        bean.resultUrl = resultUrl
        bean.usedTime = startTime
        ReadingViewModel.current().userReadResult = bean
        ReadResultActivity.start(this)
        finish()
    }

    override fun onVolume(oralEval: IOralEvalSDK?, volume: Int) {
        // Volumes below 20 are dropped and the bars keep their last value; a volume of 60 sets
        // them to 3.0.
        if (volume < 20) {
            return
        }
        voiceLeft.setValue(volume / 20F)
        voiceRight.setValue(volume / 20F)
    }

    override fun onCancel() {
        oralEvalSdk = null
    }

    override fun onError(oralEval: IOralEvalSDK?, sdkError: SDKError?, offlineError: IOralEvalSDK.OfflineSDKError?) {
        // Dropping the session here lets the next tap create a new one; a failed recording also
        // takes back its flag, bars and start label.
        oralEvalSdk = null
        if (recording) resetRecording()
    }

    override fun onStart(oralEval: IOralEvalSDK?, value: Int) {
        startTime = System.currentTimeMillis()
    }

    override fun onRestart() {
        super.onRestart()

        // On return from the stopped state mid-recording, "re-read" cancels back to the start
        // label and "exit" finishes without a result.
        if (interruptDialogEnabled && recording) {
            CustomDialog.show(this,
                "朗读被中断",
                "",
                "重新朗读",
                "退出",
                DialogInterface.OnClickListener { dialog, which ->
                    resetRecording()
                },
                DialogInterface.OnClickListener { dialog, which ->
                    finish()
                })
        }
    }
}

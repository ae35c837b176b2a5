/*
 * Runs a timed recitation screen: a web page shows the text, and a speech-evaluation session
 * records the reading. The page asks for data through numeric codes in passDataToApp, and the
 * activity replies with sendMessage. Tapping rlStarOrEnd starts or stops recording, which is
 * decided by whether oralEvalSdk is null. A shared Timer counts elapsed time. The SDK's onStop
 * callback hands the result text, the audio URL and the elapsed time to the result screen.
 * Lifecycle callbacks cancel a running session, and onRestart offers a restart.
 */
package com.midero.homeschool.recite.ui.activity

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.TextUtils
import android.view.View

import androidx.lifecycle.ViewModelProviders

import com.midero.homeschool.BaseActivity
import com.midero.homeschool.PermissionHelper
import com.midero.homeschool.R
import com.midero.homeschool.main.ui.view.CustomDialog
import com.midero.homeschool.main.ui.view.CustomWebView
import com.midero.homeschool.main.webengine.WebViewContract
import com.midero.homeschool.main.webengine.WebViewHelper
import com.midero.homeschool.prestudy.ui.voiceanimation.VoiceAnimator
import com.midero.homeschool.recite.model.ReciteResultBean
import com.midero.homeschool.recite.viewmodel.ReciteViewModel
import com.midero.homeschool.system.AppConfig
import com.midero.homeschool.util.ActivityNavigator
import com.midero.homeschool.util.PhoneMasker
import com.midero.homeschool.util.StatusBarHelper
import com.midero.homeschool.util.showToastText
import com.midero.toolkit.util.toJsonElement
import com.airbnb.lottie.LottieCompositionFactory
import com.airbnb.lottie.LottieDrawable
import com.google.gson.JsonObject
import com.unisound.edu.oraleval.sdk.sep15.IOralEvalSDK
import com.unisound.edu.oraleval.sdk.sep15.SDKError
import kotlinx.android.synthetic.main.activity_recite_main.*
import oraleval.OralEvalManager

import java.util.Timer
import java.util.TimerTask

class ReciteMainActivity : BaseActivity(), IOralEvalSDK.ICallback {
  companion object {
    /**
     * Opens the screen with an empty bundle and request code -1.
     */
    fun start(activity: BaseActivity) {
      val bundle = Bundle()
      ActivityNavigator.startActivity(activity, ReciteMainActivity::class.java, bundle, -1, clozeLastPage = false)
    }
  }

  private val viewModel by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
    ViewModelProviders.of(this).get(ReciteViewModel::class.java)
  }
  private lateinit var webViewHelper: WebViewHelper
  /**
   * Non-null only while a session is open; every end path (stop, cancel, error, reset) clears it
   * so the next tap starts a new session.
   */
  private var oralEvalSdk: IOralEvalSDK? = null
  private var resultText = ""
  private var resultUrl = ""
  /**
   * Milliseconds counted by the timer task, one second per tick; copied into the result bean.
   */
  private var usedTime: Long = 0
  private var isRecording = false
  private var timer: Timer? = null
  private var timerTask: TimerTask? = null
  /**
   * Set while the timeout dialog is up so later timer ticks don't open a second one.
   */
  private var isTimeoutShown = false
  /**
   * Set to true in onStop and to false by a RESULT_OK result; onRestart shows its dialog only when
   * it is true.
   */
  private var isResumable = true

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_recite_main)
    if (!PermissionHelper.hasPermission(this, Manifest.permission.RECORD_AUDIO)) {
      PermissionHelper.requestPermission(this, Manifest.permission.RECORD_AUDIO)
    }
    init()
    initViews()
    voiceLeft.setAnimationMode(VoiceAnimator.AnimationMode.ANIMATION)
    voiceRight.setAnimationMode(VoiceAnimator.AnimationMode.ANIMATION)
    // webViewHelper must already be built by init() before this load.
    webViewHelper.loadUrl(AppConfig.reciteUrl())
    webContent.isClickable = true
    ivBack.setOnClickListener {
      goBack()
    }
    rlStarOrEnd.setOnClickListener {
      if (!PermissionHelper.hasPermission(this, Manifest.permission.RECORD_AUDIO)) {
        PermissionHelper.requestPermission(this, Manifest.permission.RECORD_AUDIO)
      } else {
        // Flips the button first; if toggleRecording finds no reading text, it flips it back.
        updateVoiceButton()
        toggleRecording()
        flGuide.visibility = View.GONE
        webViewHelper.sendMessage(40, "")
      }
    }
    // Stays visible until the page reports its title through setTitleInfo.
    showLoading()
  }


  private fun pushReciteToWeb() {
    // The cast keeps the same object held in currentData, so adding "paragraph" changes the shared
    // bean; adding it again replaces the earlier value.
    val pinyin = ReciteViewModel.currentData.reciteBean?.pinyin as JsonObject
    if (ReciteViewModel.currentData.reciteBean?.recite.equals("part")) {
      pinyin.add("paragraph", ReciteViewModel.currentData.partList.toJsonElement())
    }
    webViewHelper.sendMessage(10, pinyin.toString())
  }

  private fun init() {
    webViewHelper = WebViewHelper(this, webContent)
    webViewHelper.setEventUIHandler(object : WebViewContract.IEventUIHandler {
      override fun setTitleInfo(titleInfo: WebViewContract.WebTitleInfo) {
        super.setTitleInfo(titleInfo)
        hideLoading()
      }

      // Code 44 makes the app push the text to the page, and code 80 toggles the guide. Every
      // code, known or not, gets an empty string back.
      override fun passDataToApp(nativeCode: Int, data: JsonObject?): String {
        when (nativeCode) {
          44 -> {
            pushReciteToWeb()
          }

          80 -> {
            updateGuideVisibility(data)
          }
        }
        return ""
      }
    })
    StatusBarHelper.setStatusBarColor(this, Color.parseColor("#FFFCF6"))
    webContent.setBackgroundColor(Color.parseColor("#FFFCF6"))
    CustomWebView.applyBackground(webContent, "#FFFCF6")
  }

  private fun initViews() {
  }

  @SuppressLint("RestrictedApi")
  override fun goBack() {
    // When idle, back behaves normally. Otherwise the first button only closes the dialog and
    // recording goes on; the second cancels the session and closes the screen.
    if (!isRecording) {
      super.goBack()
      return
    }
    CustomDialog.show(this, R.string.quit_recite, R.string.quit_recite_tips,
        R.string.recite_continue, R.string.quit,
        DialogInterface.OnClickListener { _, _ ->
        },
        DialogInterface.OnClickListener { _, _ ->
          isRecording = false
          oralEvalSdk?.cancel()
          oralEvalSdk = null
          stopTimer()
          voiceLeft.visibility = View.GONE
          voiceRight.visibility = View.GONE
          updateVoiceButton()
          finish()
        })
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)
    if (resultCode == Activity.RESULT_OK) {
      isResumable = false
    }
  }

  private fun toggleRecording() {
    if (oralEvalSdk == null) {
      // When paragraphs are selected, only their readings are joined, and an index with no reading
      // adds an empty string. An empty result shows a toast, turns the button back and leaves the
      // timer and the recording state unchanged.
      val readingText: String? = if (ReciteViewModel.currentData.partList.size > 0) {
        val array = arrayListOf<String>()
        ReciteViewModel.currentData.partList.forEach {
          array.add(ReciteViewModel.currentData.reciteBean?.reading?.get(it) ?: "")
        }
        PhoneMasker.concat(array)
      } else {
        PhoneMasker.concat(ReciteViewModel.currentData.reciteBean?.reading)
      }
      if (TextUtils.isEmpty(readingText)) {
        showToastText(this, "服务器背诵数据错误！")
        updateVoiceButton()
        return
      }
      oralEvalSdk = OralEvalManager.startEval(this@ReciteMainActivity, readingText, this)
      startTimer()

      voiceLeft.visibility = View.VISIBLE
      voiceRight.visibility = View.VISIBLE
      isRecording = true
    } else {
      // The button stays disabled until onResume, so a second tap can't call stop twice while the
      // result is pending. The stop leads to the SDK's onStop callback, which opens the result
      // screen.
      showLoading()
      isRecording = false
      rlStarOrEnd!!.isEnabled = false
      oralEvalSdk!!.stop()
      stopTimer()
      // The voice waves stay visible for 300 ms after stopping.
      uiHandler().postDelayed(Runnable {
        voiceLeft.visibility = View.GONE
        voiceRight.visibility = View.GONE
      }, 300)
    }
  }

  /**
   * Shared by the timeout retry, onError and the interrupted dialog. It clears all recording
   * state, shows the guide again and reloads the page.
   */
  private fun resetRecite() {
    isRecording = false
    oralEvalSdk?.cancel()
    oralEvalSdk = null
    stopTimer()

    voiceLeft.visibility = View.GONE
    voiceRight.visibility = View.GONE
    updateVoiceButton()

    tvTip.setText(R.string.recite_guide_start)
    flGuide.visibility = View.VISIBLE
    webViewHelper.loadUrl(AppConfig.reciteUrl())
  }

  private fun updateGuideVisibility(jsonObject: JsonObject?) {
    // A missing key or a false value hides the guide; only an explicit true shows it with the hide
    // tip.
    val show = jsonObject?.get("show")?.asBoolean
    uiHandler().post({
      if (show == true) {
        tvTip.setText(R.string.recite_guide_hide)
        flGuide.visibility = View.VISIBLE
      } else {
        flGuide.visibility = View.GONE
        tvTip.setText(R.string.recite_guide_start)
      }
    })
  }

  private fun showTimeoutDialog() {
    val builder = CustomDialog.Builder(this)
    builder.setTitle(R.string.recite_timeout)
    builder.setMessage(R.string.recite_timeout_tips)
    builder.setPositiveButton(R.string.recite_retry, DialogInterface.OnClickListener { dialog, _ ->
      isTimeoutShown = false
      resetRecite()
    })
    builder.setNegativeButton(R.string.out, DialogInterface.OnClickListener { dialog, _ ->
      isTimeoutShown = false
      oralEvalSdk?.cancel()
      stopTimer()
      finish()
    })
    val dialog = builder.create()
    // Only the two buttons can close it; both clear isTimeoutShown.
    dialog.setCanceledOnTouchOutside(false)
    dialog.show()
    isTimeoutShown = true
  }

  override fun onCancel() {
    oralEvalSdk = null
  }

  override fun onError(sdk: IOralEvalSDK?, error: SDKError?, offlineError: IOralEvalSDK.OfflineSDKError?) {
    oralEvalSdk = null
    // A failed recitation stops its timer and goes back to the start, as a retry does.
    if (isRecording) resetRecite()
  }

  override fun onOpusData(sdk: IOralEvalSDK?, data: ByteArray?, offset: Int, length: Int) {
  }

  override fun onVolume(sdk: IOralEvalSDK?, volume: Int) {
    // Quiet input leaves the waves as they were. A loud one is scaled by 20, so volume 60 sets
    // them to 3.0.
    if (volume < 20) {
      return
    }
    val volIdx = volume / 20f
    voiceLeft.setValue(volIdx)
    voiceRight.setValue(volIdx)
  }

  override fun onStartOralEval() {
  }

  override fun onStart(sdk: IOralEvalSDK?, code: Int) {
  }

  override fun onAudioData(sdk: IOralEvalSDK?, data: ByteArray?, offset: Int, length: Int) {
  }

  override fun onStop(sdk: IOralEvalSDK?, result: String?, isFinished: Boolean, url: String?, reason: IOralEvalSDK.EndReason?) {
    runOnUiThread {
      // Only hiding the loading view is posted to the UI thread; the rest of this callback runs on
      // the caller's thread.
      hideLoading()
    }
    oralEvalSdk = null
    // A null result or URL becomes an empty string before it goes into the bean.
    resultText = result ?: ""
    resultUrl = url ?: ""

    val bean = ReciteResultBean()
    bean.result = resultText
    bean.resultUrl = resultUrl
    bean.usedTime = usedTime
    ReciteResultActivity.start(this@ReciteMainActivity, bean)
  }

  private fun startTimer() {
    // With zero delay the first tick runs at once, so usedTime is 1000 right away. The 600th tick,
    // about 599 s after start, reaches 600000 and the timeout check fires.
    usedTime = 0
    if (timer == null) {
      timer = Timer()
    }
    if (timerTask == null) {
      timerTask = object : TimerTask() {
        override fun run() {
          usedTime += 1000
          // Show the timeout dialog once ten minutes have passed
          if (usedTime >= 10 * 60 * 1000 && !isTimeoutShown) {
            runOnUiThread {
              showTimeoutDialog()
            }
          }
        }
      }
    }
    // stopTimer nulls both objects, so each start builds a fresh Timer and task; a cancelled Timer
    // cannot schedule again.
    timer!!.schedule(timerTask, 0, 1000)
  }

  private fun stopTimer() {
    timer?.cancel()
    timer = null
    timerTask?.cancel()
    timerTask = null
  }

  private fun updateVoiceButton() {
    // The icon's visibility is the only record of which label shows. Each call flips it, so calls
    // must pair with real start and stop changes.
    if (ivVoice.visibility == View.GONE) {
      ivVoice.visibility = View.VISIBLE
      tvOption.setText(R.string.recite_start)
    } else {
      ivVoice.visibility = View.GONE
      tvOption.setText(R.string.recite_stop)
    }
  }

  override fun onGlobalLayoutComplete(rootView: View) {
    super.onGlobalLayoutComplete(rootView)
    animView.setRepeatCount(LottieDrawable.INFINITE)
    // The guidance animation loads from assets and loops until the view goes away.
    LottieCompositionFactory.fromAsset(this, "AeAnimation/AniGuidance.json").addListener { composition ->
      animView.setComposition(composition)
      animView.playAnimation()
    }
  }

  override fun onRestart() {
    super.onRestart()
    // onStop cancelled the session and timer while isRecording stayed true, so this dialog lets
    // the user restart from the beginning or leave.
    if (isResumable && isRecording) {
      CustomDialog.show(this@ReciteMainActivity, "", "\u80cc\u8bf5\u88ab\u4e2d\u65ad", "\u91cd\u65b0\u80cc\u8bf5", "\u9000\u51fa",
          DialogInterface.OnClickListener { _, _ ->
            resetRecite()
          },
          DialogInterface.OnClickListener { _, _ ->
            finish()
          })
    }
  }

  override fun onResume() {
    super.onResume()
    // Re-enables the button that the stop branch of toggleRecording disabled.
    rlStarOrEnd?.isEnabled = true
  }

  override fun onDestroy() {
    super.onDestroy()
    // Releases the evaluation manager for this activity.
    OralEvalManager.release(this)
  }

  override fun onStop() {
    super.onStop()
    isResumable = true
    // Leaving the screen mid-recitation drops the session. isRecording stays set so onRestart can
    // offer a restart.
    if (isRecording) {
      oralEvalSdk?.cancel()
      stopTimer()
    }
  }

  override fun onAsyncResult(sdk: IOralEvalSDK?, result: String?) {
  }
}

/*
 * Splash screen that starts the app. onCreate forwards any deep link as a sticky event and
 * finishes at once when an existing instance was brought to front. Otherwise PrivacyViewModel runs
 * the app initializers after its privacy check, and SystemConst.init's callback then posts the ad
 * splash. startAdSplash builds the skip timer and StartADPresenterImpl, loads ads, and after 500
 * ms asks the presenter to show an ad or skip. The presenter then drives this activity through the
 * AdSplashView callbacks. Every exit goes through goToMain, and cancelCountdown and onDestroy
 * clear the pending runnable and the timer.
 */
package com.midero.homeschool.main.ui.activity

import android.Manifest
import android.content.DialogInterface
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import com.midero.homeschool.BaseActivity
import com.midero.homeschool.PermissionHelper
import com.midero.homeschool.R
import com.midero.homeschool.ad.presenter.StartADPresenter
import com.midero.homeschool.ad.presenter.StartADPresenterImpl
import com.midero.homeschool.main.biz.ConfigBiz
import com.midero.homeschool.main.ui.view.CustomDialog
import com.midero.homeschool.main.viewmodel.PrivacyViewModel
import com.midero.homeschool.postDelayedOnAppHandler
import com.midero.homeschool.system.SystemConst
import com.midero.homeschool.system.SystemInitializer
import com.midero.homeschool.thirdparty.UmengHelper
import com.midero.homeschool.thirdparty.sharesdk.ShareHelper
import com.midero.homeschool.util.EventBus
import com.midero.homeschool.util.LogUtil
import com.midero.homeschool.util.StatusBarHelper
import com.midero.homeschool.view.AdmireImageView
import event.DeepLinkEvent
import adview.AdSplashView
import video.VideoPlayer

class WelcomeActivity : BaseActivity(), AdSplashView {

    private var skipTimer: SkipCountdownTimer? = null
    /**
     * 3000 ms, used both as the delay for goMainRunnable and as the base length of the skip timer.
     */
    val splashDelay get() = 3000
    private var adPresenter: StartADPresenter? = null

    /**
     * Lazy, so ViewModelProvider is first used inside onCreate, where viewModel is first read.
     */
    private val viewModelLazy  = lazy(LazyThreadSafetyMode.SYNCHRONIZED){
        ViewModelProvider(this).get(PrivacyViewModel::class.java)
    }
    val viewModel :PrivacyViewModel by viewModelLazy
    private val goMainRunnable = Runnable {
        onSplashTimeout()
    }

    private fun onSplashTimeout() {
        goToMain()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Called before super.onCreate to turn off the entry animation; finish turns off the exit
        // one the same way.
        overridePendingTransition(R.anim.none, R.anim.none)
        StatusBarHelper.setup(this)
        super.onCreate(savedInstanceState)
        // Posted before the brought-to-front check, so a deep link still goes out when this
        // instance finishes at once; sticky, so MainActivity's OutsideOpenAppHelper takes it later.
        intent.data?.let {
            EventBus.postSticky(DeepLinkEvent(it))
        }

        //已有实例被带到前台时，直接结束
        if (intent.flags and Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT != 0) {
            finish()
            return
        }
        setContentView(R.layout.activity_welcome)
        // The initializers run only inside the block given to checkPrivacy. SystemConst.init comes
        // last, and its callback starts the ad flow.
        viewModel.checkPrivacy{
            SystemInitializer.init(this)
            UmengHelper.init(application)
            ShareHelper.init()
            VideoPlayer.init()
            ConfigBiz.init(this)
            SystemConst.init(this) {
                initAfterPermission()
            }
        }
        viewModel.attachView(this)

    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
    }


    private fun initAfterPermission() {
        postStartAd()
    }

    private fun postStartAd() {
        uiHandler().post {
            startAdSplash()
        }
    }


    private fun goToMain() {
        MainActivity.launch(this)
        finish()
    }


    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // On a grant, this reruns SystemConst.init with the same callback. Without one, the
        // dialog's button handler does nothing, so the splash stays where it is.
        if (hasStoragePermission()) {
            //已授权
            SystemConst.init(this) {
                initAfterPermission()
            }
        } else {
            //无权限
            CustomDialog.showMessageDialog(
                this, "无权限访问", "请确认是否有存储权限？", getString(R.string.good),
                DialogInterface.OnClickListener { dialog, which ->
                    onPermissionDialogDismissed(
                        dialog,
                        which
                    )
                })
        }
    }

    private fun onPermissionDialogDismissed(dialog: DialogInterface, which: Int) {
    }


    private fun hasStoragePermission(): Boolean {
        // || binds looser than &&, so this is true below API 23 or from API 29 on. Between those,
        // both read and write storage must be granted.
        return Build.VERSION.SDK_INT < 23 || Build.VERSION.SDK_INT >= 29 || PermissionHelper.hasPermission(
            this,
            Manifest.permission.READ_EXTERNAL_STORAGE
        )
                && PermissionHelper.hasPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
    }


    private fun startAdSplash() {
        // 3000 + 50 ms ticking every 1000 ms gives ticks near 3050, 2050 and 1050 ms, which the
        // integer division shows as 3, 2 and 1; onFinish then writes 0.
        skipTimer = SkipCountdownTimer(splashDelay + 50L, 1000)
        adPresenter = StartADPresenterImpl(this).apply {
            bindView(this@WelcomeActivity)
            loadAds()
        }
        // loadAds has 500 ms before showAdOrSkip is called.
        postDelayedOnAppHandler(this, Runnable {
            onAdTimeout()
        }, 500L)
    }

    private fun onAdTimeout() {
        adPresenter?.showAdOrSkip()
    }

    override fun showAdViews() {
        findViewById<TextView>(R.id.tvSkip).visibility = View.VISIBLE
        findViewById<TextView>(R.id.tvAd).visibility = View.VISIBLE
        findViewById<FrameLayout>(R.id.flAdContent).visibility = View.VISIBLE
    }

    override fun getAdImageView(): AdmireImageView {
        return findViewById(R.id.ivAd)
    }

    override fun getSkipView(): TextView {
        return findViewById(R.id.tvSkip)
    }

    override fun hideAdViews() {
        findViewById<TextView>(R.id.tvSkip).visibility = View.GONE
        findViewById<TextView>(R.id.tvAd).visibility = View.GONE
        // INVISIBLE, unlike the GONE used for the two labels, keeps the ad container's layout
        // space.
        findViewById<FrameLayout>(R.id.flAdContent).visibility = View.INVISIBLE
    }

    override fun cancelCountdown() {
        skipTimer?.cancel()
        // Stops both the label countdown and the scheduled jump to main, so leaving then depends
        // on skipToMain.
        uiHandler().removeCallbacks(goMainRunnable)
    }

    override fun skipToMain() {
        goToMain()
    }

    /**
     * This also covers the early finish in onCreate, so a brought-to-front instance closes without
     * animation.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.none, R.anim.none)
    }

    override fun startCountdown() {
        findViewById<TextView>(R.id.tvSkip).isEnabled = true
        // After splashDelay, goMainRunnable leads to goToMain unless cancelCountdown or onDestroy
        // removes it first.
        uiHandler().postDelayed(goMainRunnable, splashDelay.toLong())
        skipTimer?.start()
    }

    override fun onDestroy() {
        super.onDestroy()
        uiHandler().removeCallbacks(goMainRunnable)
        skipTimer?.cancel()
    }

   /**
    * Inner, so its callbacks can reach the activity's views through findViewById.
    */
   inner class SkipCountdownTimer(millisInFuture: Long, countDownInterval: Long) :
       CountDownTimer(millisInFuture, countDownInterval) {
       override fun onTick(millsUnfinished: Long) {
           // The null check skips the update while the skip view cannot be found.
           if (findViewById<TextView>(R.id.tvSkip) != null) {
               LogUtil.d("计时器->$millsUnfinished")
               findViewById<TextView>(R.id.tvSkip).setText(
                   "跳过 " + (millsUnfinished / 1000).toInt()
               )
           }
       }

       override fun onFinish() {
           if (findViewById<TextView>(R.id.tvSkip) != null) {
               findViewById<TextView>(R.id.tvSkip).text = "跳过 0"
           }
       }
   }
}

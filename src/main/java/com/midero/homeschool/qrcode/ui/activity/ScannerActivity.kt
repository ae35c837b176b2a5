/*
 * Runs the camera scanner and routes each decoded code. onResume registers this activity as the
 * result handler and starts the camera only if camera permission is granted; onPause stops it.
 * handleResult sends a matching wrong-topic-list URL to a web page and finishes. EAN-13 barcodes
 * go to EanBarScanResultActivity. Any other code is requested through ScannerViewModel on the IO
 * dispatcher, then handled back on the main thread. The scanner restarts when that request returns
 * nothing.
 */
package com.midero.homeschool.qrcode.ui.activity

import android.net.Uri
import android.os.Bundle
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.activity.viewModels
import androidx.lifecycle.viewModelScope
import com.google.zxing.BarcodeFormat
import com.google.zxing.Result
import com.midero.homeschool.BaseActivity
import com.midero.homeschool.PermissionHelper
import com.midero.homeschool.R
import com.midero.homeschool.main.ui.activity.WebViewActivity
import com.midero.homeschool.main.webengine.WebViewContract
import com.midero.homeschool.qrcode.ui.view.QrScannerView
import com.midero.homeschool.qrcode.viewmodel.ScannerViewModel
import com.midero.homeschool.util.ActivityNavigator
import com.midero.homeschool.util.StatusBarHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import me.dm7.barcodescanner.zxing.ZXingScannerView

/**
 * @description：扫一扫页面
 */
class ScannerActivity : BaseActivity(), ZXingScannerView.ResultHandler {

    companion object {
        /**
         * 默认二维码类型
         */
        private const val defaultQrType = 2

        fun start(activity: BaseActivity) {
            ActivityNavigator.startActivity(activity, ScannerActivity::class.java,  isAddToHostStack = false)
        }
    }

    private val viewModel by viewModels<ScannerViewModel>()

    override fun onCreate(savedInstanceState: Bundle?) {
        setUseDefaultStatusBar(false)
        StatusBarHelper.setup(this@ScannerActivity)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_scanner)
        initViews()
    }

    private fun requestCameraPermission() {
        PermissionHelper.requestPermission(this@ScannerActivity, android.Manifest.permission.CAMERA)
    }

    private fun initViews() {
        // Without camera permission, a tap only requests it. If toggleFlash throws, the exception
        // is treated as a permission problem and permission is requested again.
        findViewById<LinearLayout>(R.id.llLight).setOnClickListener {
            if (!PermissionHelper.hasPermission(this@ScannerActivity, android.Manifest.permission.CAMERA)) {
                requestCameraPermission()
                return@setOnClickListener
            }
            try {
                findViewById<QrScannerView>(R.id.scannerView).toggleFlash()
                // The checkbox flips only after toggleFlash returns normally, so it follows the
                // flash state.
                findViewById<CheckBox>(R.id.tb_light).isChecked = !findViewById<CheckBox>(R.id.tb_light).isChecked
            } catch (ex: Exception) {
                requestCameraPermission()
            }

        }

        findViewById<ImageView>(R.id.ivback).setOnClickListener { goBack() }
    }

    override fun onPause() {
        super.onPause()
        // The ?. skips the call when the view is absent. The camera starts again through
        // startScanner in onResume.
        findViewById<QrScannerView>(R.id.scannerView)?.stopCamera()
    }

    override fun onResume() {
        super.onResume()
        startScanner()
    }

    private fun startScanner() {
        // Does nothing when the layout has no scanner view.
        if (findViewById<QrScannerView>(R.id.scannerView) == null) return

        // The handler is set on every start, before the camera can deliver results.
        findViewById<QrScannerView>(R.id.scannerView).setResultHandler(this@ScannerActivity)

        if (!PermissionHelper.hasPermission(this@ScannerActivity, android.Manifest.permission.CAMERA)) {
            requestCameraPermission()
        } else {
            findViewById<QrScannerView>(R.id.scannerView).startCamera()
        }
    }

    /**
     * Checks run in order: the URL match first, then the EAN-13 format, and everything else last.
     */
    override fun handleResult(rawResult: Result) {
        if (isWrongTopicListUrl(rawResult.text)) {
            /**跳转到错题列表WebView页面**/
            val webViewData = WebViewContract.OpenNewWebPage().apply {
                url = rawResult.text
            }
            WebViewActivity.start(this@ScannerActivity, webViewData)
            // Finishing removes the scanner, so going back from the web page does not return here.
            finish()
            return
        }

        // The result page opens on top of this activity, which stays open.
        if (BarcodeFormat.EAN_13 == rawResult.barcodeFormat) {
            /**
             * EAN—13是国际上通用的商品代码
             */
            EanBarScanResultActivity.start(this@ScannerActivity, rawResult.text)
        } else {
            handleQrScanData(rawResult.text,defaultQrType)
        }
    }

    private fun isWrongTopicListUrl(text: String): Boolean {
        val uri = Uri.parse(text)
        val scheme = uri.scheme?.lowercase() ?: return false
        if (scheme != "http" && scheme != "https") return false
        if (!"v60x-h5.scanhost.example".equals(uri.host, ignoreCase = true)) return false
        if (uri.path != "/scan-wrong-topic-list.html") return false
        return uri.getQueryParameter("printId") != null
    }

    /**
     * 处理扫码结果
     * @param code 扫描的二维码
     * @param qrType 二维码类型
     *
     */
    fun handleQrScanData(code: String, qrType: Int) {
        // The loading indicator is hidden inside the coroutine once the request returns.
        showLoading()
        // Launched on Main so that hideLoading, startScanner and handleQrResult run on the UI
        // thread; only the request is moved to IO.
        viewModel.viewModelScope.launch(Dispatchers.Main) {
            val scanRes = withContext(Dispatchers.IO) {
                viewModel.requestQrData(code, qrType)
            }
            try {
                hideLoading()
                // With no data, the scanner restarts so the user can scan again.
                if (scanRes == null) {
                    startScanner()
                    return@launch
                }
                viewModel.handleQrResult(this@ScannerActivity, scanRes)
            } catch (ex: Exception) {
                // Any exception thrown while handling the result also restarts the scanner.
                startScanner()
            }

        }
    }
}

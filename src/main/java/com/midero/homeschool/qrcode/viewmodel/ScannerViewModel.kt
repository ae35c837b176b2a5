package com.midero.homeschool.qrcode.viewmodel

import android.app.Application
import android.text.TextUtils
import androidx.lifecycle.AndroidViewModel
import com.midero.homeschool.R
import com.midero.homeschool.discovery.biz.DiscoveryBiz
import com.midero.homeschool.main.ui.activity.WebViewActivity
import com.midero.homeschool.main.webengine.WebViewContract
import com.midero.homeschool.qrcode.bean.QrScanResult
import com.midero.homeschool.qrcode.ui.activity.ScannerActivity
import com.midero.homeschool.system.AppConfig
import com.midero.homeschool.util.net.HttpRequester
import com.midero.homeschool.util.net.NetResultEntity
import com.midero.homeschool.util.showToastText
import com.midero.toolkit.util.GsonHelper
import r6.KeyValuePair

/**
 * Resolves scanned QR codes through the server and opens what they point to.
 */
class ScannerViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * GET qrCodeUrl(code, type). Blocking (call it off the main thread); never throws: any failure
     * gives null.
     */
    fun requestQrData(code: String, qrType: Int): QrScanResult? {
        return try {
            val entity = NetResultEntity.parse(
                    HttpRequester.RequestBuilder(getApplication(), AppConfig.qrCodeUrl())
                            .setParameters(listOf(KeyValuePair("code", code), KeyValuePair("type", "$qrType")))
                            .setMethod(1)
                            .setService("discovery")
                            .execute())
            if (entity.isSuccess) GsonHelper.fromJson(QrScanResult::class.java, entity.dataAsString) else null
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Opens the page or the product the code resolves to and closes the scanner. A code that
     * resolves to nothing shows a hint and scanning goes on.
     */
    fun handleQrResult(activity: ScannerActivity, result: QrScanResult) {
        val url = result.url
        val productId = result.productId
        when {
            !TextUtils.isEmpty(url) -> {
                val page = WebViewContract.OpenNewWebPage()
                page.url = url
                WebViewActivity.start(activity, page)
            }
            !TextUtils.isEmpty(productId) -> DiscoveryBiz.openProductWebPage(activity, productId!!, null, result.categoryType)
            else -> {
                // Thrown so that the scan screen restarts the scanner (ScannerActivity.handleQrScanData).
                val hint = activity.getString(R.string.qr_not_support_str)
                showToastText(activity, hint)
                throw IllegalStateException(hint)
            }
        }
        activity.finish()
    }
}

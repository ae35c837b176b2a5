/*
 * Runs the code lookup in viewModelScope. The request and the JSON parse happen on the IO
 * dispatcher, and the outcome, a parsed result or null, is handed back on the main dispatcher.
 */
package com.midero.homeschool.qrcode.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.midero.homeschool.qrcode.bean.EanBarScanResult
import com.midero.homeschool.system.AppConfig
import com.midero.homeschool.util.net.HttpRequester
import com.midero.homeschool.util.net.NetResultEntity
import com.midero.toolkit.util.GsonHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import r6.KeyValuePair

/**
 * Looks up the materials of a scanned EAN-13 code.
 */
class EanBarViewModel(application: Application) : AndroidViewModel(application) {

    /** GET eanBarScanUrl(code); the callback runs on the main thread, with null on failure. */
    fun loadScanResult(code: String, result: (EanBarScanResult?) -> Unit) {
        // The coroutine is tied to viewModelScope, so if the ViewModel is cleared first, the
        // callback never runs.
        viewModelScope.launch(Dispatchers.Main) {
            val scanResult = withContext(Dispatchers.IO) {
                try {
                    val entity = NetResultEntity.parse(
                            HttpRequester.RequestBuilder(getApplication(), AppConfig.eanBarScanUrl())
                                    .setParameters(listOf(KeyValuePair("code", code)))
                                    .setMethod(1)
                                    .setService("discovery")
                                    .execute())
                    // A response that is not a success yields null rather than parsed data.
                    if (entity.isSuccess) GsonHelper.fromJson(EanBarScanResult::class.java, entity.dataAsString) else null
                } catch (e: Exception) {
                    // Any exception from the request or from parsing becomes null instead of
                    // reaching the coroutine.
                    null
                }
            }
            result.invoke(scanResult)
        }
    }
}

/*
 * Loads the new-word preview count of the content chosen in the shared StudyState that
 * VipStudyViewModel.current() returns, parsing the request's data into NewWordPreviewCount inside
 * a task run by RxHelper.execute.
 */
package com.midero.homeschool.main.viewmodel

import androidx.lifecycle.ViewModel
import com.midero.homeschool.BaseActivity
import com.midero.homeschool.main.bean.NewWordPreviewCount
import com.midero.homeschool.system.AppConfig
import com.midero.homeschool.util.net.HttpRequester
import com.midero.homeschool.util.net.NetResultEntity
import com.midero.toolkit.thirdparty.reactivex.RxErrorThrowable
import com.midero.toolkit.thirdparty.reactivex.RxHelper
import com.midero.toolkit.thirdparty.reactivex.RxObserver
import com.midero.toolkit.util.GsonHelper
import r6.KeyValuePair

/** The new-word preview of the study plan's current content. */
class WordViewModel : ViewModel() {

    /** GET newWordPreviewUrl for the current content; the callback runs only on success. */
    fun loadPreviewCount(activity: BaseActivity, result: (NewWordPreviewCount) -> Unit) {
        // The id is read when the call is made, not inside the task; with no content chosen, "" is
        // sent as the path parameter.
        val contentId = VipStudyViewModel.current().curSelContent?.id ?: ""
        RxHelper.execute({
            val entity = NetResultEntity.parse(
                HttpRequester.RequestBuilder(activity, AppConfig.newWordPreviewUrl()).setService("go-discovery")
                    .setPathParams(listOf(KeyValuePair("contentId", contentId))).execute())
            // A body that does not parse throws with the server's error message, so the failure
            // goes to the observer instead of the callback.
            GsonHelper.fromJson(NewWordPreviewCount::class.java, entity.dataAsString) ?: throw RxErrorThrowable(entity.errorMessage)
        }, RxObserver<NewWordPreviewCount>({ result(it) }))
    }
}

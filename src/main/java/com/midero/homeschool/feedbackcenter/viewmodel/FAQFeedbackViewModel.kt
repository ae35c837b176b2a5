package com.midero.homeschool.feedbackcenter.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.midero.homeschool.feedbackcenter.bean.FAQCommitBean
import com.midero.homeschool.feedbackcenter.bean.FAQLabelBean
import com.midero.homeschool.feedbackcenter.bean.FAQPreBean
import com.midero.homeschool.system.AppConfig
import com.midero.homeschool.util.EventBus
import com.midero.homeschool.util.net.HttpRequester
import com.midero.homeschool.util.net.NetResultEntity
import com.midero.toolkit.util.GsonHelper
import com.midero.toolkit.util.toJsonString
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import r6.KeyValuePair

/** Loads the FAQ labels of an item and sends feedback; the callbacks run on the main thread. */
class FAQFeedbackViewModel(application: Application) : AndroidViewModel(application) {

    /** The labels for the item's input type; null when the request fails. */
    fun loadLabels(preBean: FAQPreBean, result: (List<FAQLabelBean.LabelBean>?) -> Unit) = request(result) {
        val entity = NetResultEntity.parse(HttpRequester.RequestBuilder(getApplication(), AppConfig.faqLabelsUrl())
            .setParameters(listOf(KeyValuePair("inputType", "${preBean.inputType}"), KeyValuePair("productId", preBean.productId ?: "")))
            .setMethod(1).setService("feedback").execute())
        if (entity.isSuccess) GsonHelper.fromJson(FAQLabelBean::class.java, entity.dataAsString)?.labels ?: emptyList() else null
    }

    fun commitFeedback(bean: FAQCommitBean, result: (NetResultEntity) -> Unit) = request(result) {
        NetResultEntity.parse(HttpRequester.RequestBuilder(getApplication(), AppConfig.faqFeedbackUrl())
            .setJsonBody(bean.toJsonString()).setMethod(3).setService("feedback").execute())
    }

    private fun <T> request(result: (T) -> Unit, call: () -> T) {
        viewModelScope.launch(Dispatchers.Main) { result(withContext(Dispatchers.IO) { call() }) }
    }

    /** Posted once a feedback has been taken by the server. */
    class CommittedEvent

    companion object {
        /** Tells the FAQ screens that a feedback was sent (the label list closes). */
        fun notifyFeedbackCommitted() = EventBus.post(CommittedEvent())
    }
}

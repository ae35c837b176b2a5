/*
 * Fetches a math pre-study for a plan item. The request runs inside RxHelper.execute, and the
 * parsed bean reaches the caller's callback through RxObserver.
 */
package com.midero.homeschool.prestudy.biz

import com.midero.homeschool.BaseActivity
import com.midero.homeschool.prestudy.bean.MathPreStudyBean
import com.midero.homeschool.system.AppConfig
import com.midero.homeschool.util.net.HttpRequester
import com.midero.homeschool.util.net.NetResultEntity
import com.midero.toolkit.thirdparty.reactivex.RxHelper
import com.midero.toolkit.thirdparty.reactivex.RxObserver
import com.midero.toolkit.util.GsonHelper
import r6.KeyValuePair

object PreStudyBiz {
    /** GET preStudyUrl of the plan's content; the callback gets null when the load failed. */
    fun getPreviewInfo(activity: BaseActivity, learningListId: String?, contentId: String?, result: (MathPreStudyBean?) -> Unit) {
        activity.showLoading()
        RxHelper.execute({
            // Null ids become empty path parameters rather than failing the call.
            val entity = NetResultEntity.parse(HttpRequester.RequestBuilder(activity, AppConfig.preStudyUrl())
                .setService("go-discovery")
                .setPathParams(listOf(KeyValuePair("learningListId", learningListId ?: ""), KeyValuePair("contentId", contentId ?: "")))
                .execute())
            // The bean may be null, so it travels wrapped in a one-element list and is taken back
            // out with it[0].
            listOf(GsonHelper.fromJson(MathPreStudyBean::class.java, entity.dataAsString))
        }, RxObserver<List<MathPreStudyBean?>>({ result(it[0]) }))
    }
}

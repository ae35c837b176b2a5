package com.midero.homeschool.main.viewmodel

import androidx.lifecycle.ViewModel
import com.midero.homeschool.BaseActivity
import com.midero.homeschool.system.AppConfig
import com.midero.homeschool.system.EventTracker
import com.midero.homeschool.util.showToastText
import com.midero.homeschool.user.UserBiz
import com.midero.homeschool.util.net.HttpRequester
import com.midero.homeschool.util.net.NetResultEntity
import com.midero.toolkit.thirdparty.reactivex.RxHelper
import com.midero.toolkit.thirdparty.reactivex.RxObserver
import r6.KeyValuePair

/**
 * VIP state of the logged-in user. Every instance reads the one VipStatus that
 * UserBiz.refreshVipStatus keeps, so the activity-scoped one and getVipStatus() agree.
 */
class VipStudyViewModel : ViewModel() {

    /** Notes (错题本) VIP: the server's superVip answer says isVip. Logged out / no answer = not VIP. */
    fun isNotesVipMember(): Boolean {
        return UserBiz.getInstance().getVipStatusLiveData().value?.superVip?.isVip == true
    }

    /** The study plan's current selection. */
    class StudyState {
        var curSelContent: StudyContent? = null
    }

    class StudyContent {
        var id: String? = null
        var isStudyComplete = false
    }

    companion object {
        private val shared by lazy { VipStudyViewModel() }
        private val studyState = StudyState()

        @JvmStatic
        fun current(): StudyState = studyState

        /** Reports the current content as studied to the end; the callback gets the server's answer. */
        fun reportStudyComplete(activity: BaseActivity, callback: (NetResultEntity) -> Unit) {
            val contentId = current().curSelContent?.id ?: ""
            RxHelper.execute({
                NetResultEntity.parse(
                    HttpRequester.RequestBuilder(activity, AppConfig.studyCompleteUrl()).setService("go-discovery")
                        .setPathParams(listOf(KeyValuePair("contentId", contentId))).setJsonBody("{}").setMethod(3).execute()
                )
            }, RxObserver<NetResultEntity>({ callback(it) }))
        }

        fun reportClick(activity: BaseActivity, name: String) = EventTracker.track(activity, name)

        @JvmStatic
        fun getVipStatus(): VipStudyViewModel = shared

        fun showToast(activity: BaseActivity, text: String) = showToastText(activity, text)
    }
}

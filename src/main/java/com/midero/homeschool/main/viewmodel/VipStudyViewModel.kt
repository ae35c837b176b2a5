package com.midero.homeschool.main.viewmodel

import androidx.lifecycle.ViewModel
import com.midero.homeschool.BaseActivity
import com.midero.homeschool.util.showToastText
import com.midero.homeschool.user.UserBiz

/**
 * VIP state of the logged-in user. Every instance reads the one VipStatus that
 * UserBiz.refreshVipStatus keeps, so the activity-scoped one and getVipStatus() agree.
 */
class VipStudyViewModel : ViewModel() {

    /** Notes (错题本) VIP: the server's superVip answer says isVip. Logged out / no answer = not VIP. */
    fun isNotesVipMember(): Boolean {
        return UserBiz.getInstance().getVipStatusLiveData().value?.superVip?.isVip == true
    }

    companion object {
        private val shared by lazy { VipStudyViewModel() }

        @JvmStatic
        fun getVipStatus(): VipStudyViewModel = shared

        fun showToast(activity: BaseActivity, text: String) = showToastText(activity, text)
    }
}

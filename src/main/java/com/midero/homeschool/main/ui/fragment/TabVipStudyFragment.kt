package com.midero.homeschool.main.ui.fragment

import com.midero.homeschool.user.bean.UserInfo

/**
 * Tab id 0 (VIP study plan). MainActivity can create it, but the current tab set (4, 5, 3) does not.
 */
class TabVipStudyFragment(tabId: Int = 0) : BaseTabFragment(tabId) {
    override fun onUserInfoChanged(userInfo: UserInfo?) {
    }
}

package com.midero.homeschool.main.ui.fragment

import com.midero.homeschool.user.bean.UserInfo

/**
 * Tab id 1 (discovery). MainActivity can create it, but the current tab set (4, 5, 3) does not.
 */
class TabDiscoveryFragment(tabId: Int = 1) : BaseTabFragment(tabId) {
    override fun onUserInfoChanged(userInfo: UserInfo?) {
    }
}

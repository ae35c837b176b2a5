package com.midero.homeschool.main.bean

import com.midero.homeschool.BaseActivity
import com.midero.homeschool.user.UserBiz

/**
 * The base data a page gets from the app (codes 0, 20, 50, 60): the login session, the grade and
 * the app's version. A logged-out user is sent with loggedIn false and no session.
 */
class WebBaseData {
    var loggedIn = false
    var sessionId: String? = null
    var jwtToken: String? = null
    var grade = 0
    var platform = "android"
    var appVersion: String? = null

    companion object {
        fun generate(activity: BaseActivity): WebBaseData {
            val userBiz = UserBiz.getInstance()
            val data = WebBaseData()
            data.loggedIn = userBiz.isLoggedIn()
            if (data.loggedIn) {
                data.sessionId = userBiz.getSessionId()
                data.jwtToken = userBiz.getJwtToken()
            }
            data.grade = userBiz.getGrade(activity)
            data.appVersion = try {
                activity.packageManager.getPackageInfo(activity.packageName, 0).versionName
            } catch (e: Exception) {
                null
            }
            return data
        }
    }
}

/*
 * Field names are the snake_case keys the request JSON carries. Device and OS version are filled
 * at construction; generate adds the app version and grade, and the caller sets the rest.
 */
package com.midero.homeschool.feedbackcenter.bean

import android.os.Build
import com.midero.homeschool.BaseActivity
import com.midero.homeschool.user.UserBiz

/** The feedback sent to the server: what it is about, the user's input, and the app and device it came from. */
@Suppress("PropertyName")
class FAQCommitBean {
    var product_id: String? = null
    var product_name: String? = null
    var label_id: String? = null
    var input_type: String = ""
    var metadata: String? = null
    var topic_id: String? = null
    var cell_name: String? = null
    var topic_number: String? = null
    var input_contact: String? = null
    var input_text: String? = null
    var input_image: String? = null
    var app_version: String? = null
    /**
     * A null Build field becomes empty text, so both values are never null.
     */
    var device: String = Build.MODEL ?: ""
    var os_version: String = Build.VERSION.RELEASE ?: ""
    var grade: Int = 0

    companion object {
        fun generate(activity: BaseActivity) = FAQCommitBean().apply {
            // Any failure looking up the package leaves app_version null instead of failing the
            // whole bean.
            app_version = try {
                activity.packageManager.getPackageInfo(activity.packageName, 0).versionName
            } catch (e: Exception) {
                null
            }
            grade = UserBiz.getInstance().getGrade(activity)
        }
    }
}

package com.midero.homeschool.ad.bean

import androidx.annotation.Keep

/**
 * One splash ad as saved under AD_USER_DATA/"ad_start_data" (a JSON list of these).
 * startTime/endTime are epoch milliseconds; 0 means no bound.
 */
@Keep
class ADBean {
    var id: String? = null
    var imageUrl: String? = null
    var linkUrl: String? = null
    var startTime: Long = 0
    var endTime: Long = 0
}

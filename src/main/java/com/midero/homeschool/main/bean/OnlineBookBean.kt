package com.midero.homeschool.main.bean

/**
 * A product (book, paper, video or audio material) as the discovery service sends it.
 * categoryType picks the web page that shows it (DiscoveryBiz.openProductWebPage); online tells
 * whether it is still on sale.
 */
open class OnlineBookBean {
    var id: String? = null
    var categoryType: Int = 0
    var online: Int = STATUS_ONLINE
    var basicInfo: BasicInfo? = null

    class BasicInfo {
        var title: String? = null
        var cover: String? = null
    }

    companion object {
        const val CATEGORY_TYPE_TEACHING = 1
        const val CATEGORY_TYPE_PAPER = 3
        const val STATUS_ONLINE = 2
        const val SALESPACKCONTENTTYPE_AUDIO = "audio"
        const val SALESPACKCONTENTTYPE_VIDEO = "video"
    }
}

package com.midero.homeschool.thirdparty.sharesdk

/**
 * What one share sends: the link with its title, text and image, and the target platform name.
 */
class ShareContent {
    var url: String? = null
    var title: String? = null
    var description: String? = null
    var imageUrl: String? = null
    var platform: String? = null
}

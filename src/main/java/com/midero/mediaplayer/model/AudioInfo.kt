package com.midero.mediaplayer.model

import com.google.gson.Gson

/**
 * One track of an album, as the play list sends it. duration is in seconds; isLock marks a track that needs
 * notes VIP. toString() gives the JSON that travels in the media metadata and is parsed back from it.
 */
class AudioInfo {
    var audioId: String? = null
    var audioUrl: String? = null
    var title: String? = null
    var duration: Long = 0
    var lrcContent: String? = null
    var isLock: Boolean = false
    var topicId: String? = null
    var catalogId: String? = null
    var productId: String? = null
    var productTitle: String? = null

    override fun toString(): String = Gson().toJson(this)
}

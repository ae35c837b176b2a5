package com.midero.homeschool.mediaplayer.bean

import com.midero.homeschool.main.viewmodel.VipStudyViewModel
import com.midero.mediaplayer.model.AudioInfo

/**
 * A null audio never plays and an unlocked one always plays. A locked one needs notes VIP
 * membership.
 */
fun AudioInfo?.canPlay(): Boolean {
    if (null == this) return false
    if (!this.isLock) return true
    return VipStudyViewModel.Companion.getVipStatus().isNotesVipMember()
}

/**
 * One micro-lesson video. canPlay is false for a locked video; lastPosition is the saved playback position in ms.
 * toString() gives its JSON, which the watch history stores and parses back.
 */
class VideoInfo : java.io.Serializable {
    var videoId: String? = null
    var videoName: String? = null
    var videoUrl: String? = null
    var referer: String? = null
    var productId: String? = null
    var salesPackType: Int = 0
    var catalogId: String? = null
    var canPlay: Boolean = false
    var lastPosition: Long = 0

    override fun toString(): String = com.google.gson.Gson().toJson(this)
}

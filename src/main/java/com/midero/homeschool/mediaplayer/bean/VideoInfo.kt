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

/*
 * Holds parent-lock data mapped from JSON by Gson field names. A lockStatus of -1 means no lock is
 * set, and 1 means it is opened.
 */
package com.midero.homeschool.user.bean

import annotations.Exclude
import com.google.gson.annotations.SerializedName

class ParentLock {
    @SerializedName("parent_lock_number")
    var lockNumber: String? = null
    @SerializedName("parent_lock_status")
    var lockStatus = -1
    @Exclude
    var userHasChecked = false


    fun hasOpened(): Boolean {
        return 1 == lockStatus
    }

    fun hasSet(): Boolean {
        return -1 != lockStatus
    }
}

package com.midero.homeschool.util

import android.Manifest
import android.content.Intent
import android.content.res.Configuration
import android.content.res.Resources
import android.net.Uri
import androidx.fragment.app.Fragment
import com.midero.homeschool.PermissionHelper

object CallPhoneHelper {
    /**
     * Calls [phone]. With checkPermission and no CALL_PHONE permission yet, the permission is
     * requested with [requestCode] instead (the caller calls again from its permission result).
     */
    fun call(fragment: Fragment, phone: String?, checkPermission: Boolean, requestCode: Int = 1000) {
        if (checkPermission && !PermissionHelper.hasPermission(fragment.requireContext(), Manifest.permission.CALL_PHONE)) {
            fragment.requestPermissions(arrayOf(Manifest.permission.CALL_PHONE), requestCode)
            return
        }
        fragment.startActivity(Intent(Intent.ACTION_CALL, Uri.parse("tel:$phone")))
    }

    /** A large or extra-large screen. */
    fun isTablet(): Boolean {
        val size = Resources.getSystem().configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE
    }
}

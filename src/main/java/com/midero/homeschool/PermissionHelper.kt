/*
 * Checks and requests one runtime permission at a time. Every request carries REQUEST_CODE, so the
 * activity's result callback can tell these answers apart from its other requests.
 */
package com.midero.homeschool

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

/** Runtime permissions; the answer arrives in the activity's onRequestPermissionsResult. */
object PermissionHelper {
    const val REQUEST_CODE = 1001

    fun hasPermission(context: Context, permission: String): Boolean {
        // True only when granted, so a denied permission reads as false.
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
    }

    fun requestPermission(activity: Activity, permission: String) {
        ActivityCompat.requestPermissions(activity, arrayOf(permission), REQUEST_CODE)
    }
}

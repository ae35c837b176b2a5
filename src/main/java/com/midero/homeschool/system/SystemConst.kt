package com.midero.homeschool.system

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.midero.homeschool.user.UserBiz
import java.io.File

/**
 * The app's storage folders. init needs storage access on Android 6–9; without it the permission
 * is requested and the caller's onRequestPermissionsResult calls init again.
 */
object SystemConst {
    const val REQUEST_STORAGE = 1001

    /** Root of the app's own files (external files dir, else internal). */
    var rootDir: File? = null
        private set

    fun init(activity: Activity, ready: () -> Unit) {
        if (!hasStorageAccess(activity)) {
            ActivityCompat.requestPermissions(
                activity,
                arrayOf(
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                ),
                REQUEST_STORAGE
            )
            return
        }
        val root = activity.getExternalFilesDir(null) ?: activity.filesDir
        root.mkdirs()
        rootDir = root
        // The stored login is loaded before the start goes on: the splash ad is for logged-in users.
        UserBiz.getInstance().checkLoginStatus(activity) { _, _ -> ready() }
    }

    /** Folders under [rootDir]: the unpacked H5 resources, downloaded sound-pack zips, pictures. */
    fun getH5StaticResDir(): String = File(rootDir, "H5StaticRes").path

    fun getSoundPackTmpZipDir(): String = File(rootDir, "soundpack/tmp").path

    fun getPicturesDir(): String = File(rootDir, "Pictures").path

    private fun hasStorageAccess(ctx: Context): Boolean {
        if (Build.VERSION.SDK_INT < 23 || Build.VERSION.SDK_INT >= 29) {
            return true
        }
        return ContextCompat.checkSelfPermission(ctx, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(ctx, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
    }
}

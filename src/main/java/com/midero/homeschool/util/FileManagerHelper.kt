package com.midero.homeschool.util

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import java.io.File

/** Picks an image from the gallery and hands it over as a file copied into the app's cache. */
class FileManagerHelper {
    private var requestCode = -1
    private var callback: ((Uri?, String) -> Unit)? = null

    fun selectImage(activity: Activity, requestCode: Int, callback: (Uri?, String) -> Unit) {
        this.requestCode = requestCode
        this.callback = callback
        val intent = Intent(Intent.ACTION_GET_CONTENT)
        intent.type = "image/*"
        activity.startActivityForResult(intent, requestCode)
    }

    /** A picked image arrives as (uri, path of its cache copy); a cancelled pick reports nothing. */
    fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode != this.requestCode || resultCode != Activity.RESULT_OK) {
            return
        }
        val uri = data?.data ?: return
        val cb = callback ?: return
        copyFile(activity, uri, false) { path -> cb(uri, path) }
    }

    companion object {
        /** From Android 10 on, picked content has no readable file path and must be copied. */
        fun needCopyFile(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q

        /**
         * Copies the content at [uri] into the cache directory and passes the copy's path; async
         * copies on a background thread and reports on the main thread.
         */
        fun copyFile(context: Context, uri: Uri, async: Boolean, callback: (String) -> Unit) {
            val copy = {
                val file = File(context.cacheDir, "pick_${System.currentTimeMillis()}")
                context.contentResolver.openInputStream(uri)?.use { input ->
                    file.outputStream().use { input.copyTo(it) }
                }
                file.absolutePath
            }
            if (!async) {
                callback(copy())
                return
            }
            Thread {
                val path = copy()
                android.os.Handler(android.os.Looper.getMainLooper()).post { callback(path) }
            }.start()
        }
    }
}

// Stand-in for the Aliyun OSS upload helper (the Aliyun OSS SDK is not served): the "upload" copies
// the file into the app's own storage and reports its file:// URL.
package com.midero.homeschool.thirdparty.aliyun

import android.app.Application
import android.net.Uri
import upload.UploadProgressCallback
import java.io.File
import java.util.UUID

class AliYunOSSHelper private constructor(private val app: Application) {

    companion object {
        @Volatile
        private var instance: AliYunOSSHelper? = null

        fun getInstance(app: Application): AliYunOSSHelper? {
            return instance ?: synchronized(this) {
                instance ?: AliYunOSSHelper(app).also { instance = it }
            }
        }
    }

    /**
     * Stores the file under dir (e.g. "header/") on a worker thread, then calls onSuccess there.
     * A missing or unreadable file reports nothing.
     */
    fun uploadFile(path: String, callback: UploadProgressCallback, dir: String = "") {
        Thread {
            val src = File(path)
            if (!src.isFile) return@Thread
            try {
                val target = File(File(app.filesDir, "oss/$dir"), UUID.randomUUID().toString() + "_" + src.name)
                target.parentFile?.mkdirs()
                src.copyTo(target, overwrite = true)
                callback.onSuccess(Uri.fromFile(target).toString())
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }.start()
    }
}

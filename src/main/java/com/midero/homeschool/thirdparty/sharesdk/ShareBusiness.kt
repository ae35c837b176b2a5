package com.midero.homeschool.thirdparty.sharesdk

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import java.net.URL

object ShareBusiness {

    /**
     * Downloads the share image off the main thread and hands it to [callback] on the main
     * thread; null when there is no url or the download fails.
     */
    fun loadShareImage(ctx: Context, imageUrl: String?, callback: (Bitmap?) -> Unit) {
        val main = Handler(Looper.getMainLooper())
        if (imageUrl.isNullOrEmpty()) {
            main.post { callback(null) }
            return
        }
        Thread {
            val bitmap = try {
                URL(imageUrl).openStream().use { BitmapFactory.decodeStream(it) }
            } catch (e: Exception) {
                null
            }
            main.post { callback(bitmap) }
        }.start()
    }
}

package com.midero.toolkit.thirdparty.fresco

import android.graphics.Bitmap
import android.net.Uri
import com.facebook.common.executors.UiThreadImmediateExecutorService
import com.facebook.datasource.DataSource
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber
import com.facebook.imagepipeline.image.CloseableImage
import com.facebook.common.references.CloseableReference
import com.facebook.imagepipeline.request.ImageRequest

/** Loads images into Fresco's caches ahead of showing them. */
object ImagePrefetcher {
    /** Decodes [url] through Fresco's pipeline; [result] gets the bitmap, or null when it failed. */
    fun fetchBitmap(url: String, result: (Bitmap?) -> Unit) {
        if (url.isEmpty()) return result(null)
        Fresco.getImagePipeline().fetchDecodedImage(ImageRequest.fromUri(Uri.parse(url)), null)
            .subscribe(object : BaseBitmapDataSubscriber() {
                override fun onNewResultImpl(bitmap: Bitmap?) = result(bitmap)
                override fun onFailureImpl(dataSource: DataSource<CloseableReference<CloseableImage>>) = result(null)
            }, UiThreadImmediateExecutorService.getInstance())
    }
}

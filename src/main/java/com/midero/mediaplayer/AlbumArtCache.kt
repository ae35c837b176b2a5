package com.midero.mediaplayer

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.LruCache
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.net.URL

/** Album covers downloaded once and kept in memory by address (used by the media notification). */
class AlbumArtCache private constructor() {
    private val cache = object : LruCache<String, Bitmap>(MAX_CACHE_BYTES) {
        override fun sizeOf(key: String, value: Bitmap): Int = value.byteCount
    }

    abstract class FetchListener {
        abstract fun onFetched(artUrl: String, bitmap: Bitmap)
        open fun onError(artUrl: String, e: Throwable) {}
    }

    fun getBitmap(artUrl: String?): Bitmap? = if (artUrl.isNullOrEmpty()) null else cache.get(artUrl)

    /** Calls back on the main thread with the cached or freshly downloaded cover; an empty address does nothing. */
    fun fetch(context: Context, artUrl: String, listener: FetchListener) {
        if (artUrl.isEmpty()) return
        val cached = cache.get(artUrl)
        if (cached != null) {
            listener.onFetched(artUrl, cached)
            return
        }
        Observable.fromCallable {
            URL(artUrl).openStream().use { BitmapFactory.decodeStream(it) }
                ?: throw IllegalStateException("not an image: $artUrl")
        }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ bitmap ->
                cache.put(artUrl, bitmap)
                listener.onFetched(artUrl, bitmap)
            }, { listener.onError(artUrl, it) })
    }

    companion object {
        private const val MAX_CACHE_BYTES = 12 * 1024 * 1024
        private val sharedCache by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { AlbumArtCache() }

        fun getInstance(): AlbumArtCache = sharedCache
    }
}

package com.midero.homeschool.mediaplayer.activity

import android.graphics.Bitmap
import com.midero.mediaplayer.AlbumArtCache

/** The player page only warms the cover cache; the fetched bitmap is used by the media notification. */
class AlbumArtListener : AlbumArtCache.FetchListener() {
    override fun onFetched(artUrl: String, bitmap: Bitmap) {}
}

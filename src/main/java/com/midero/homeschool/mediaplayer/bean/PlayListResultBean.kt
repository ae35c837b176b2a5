package com.midero.homeschool.mediaplayer.bean

import com.midero.mediaplayer.model.AudioInfo

/** The album's play list: the product, its catalogs with their audios, and the audio last played. */
class PlayListResultBean {
    var product: ProductInfo? = null
    var playList: PlayList? = null
    var currentPlaying: AudioInfo? = null

    class PlayList {
        var catalogs: List<CatalogInfo>? = null
    }

    class CatalogInfo {
        var catalogId: String? = null
        var title1: String? = null
        var title2: String? = null
        var audios: List<AudioInfo>? = null
    }
}

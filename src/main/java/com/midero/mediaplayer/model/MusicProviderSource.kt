package com.midero.mediaplayer.model

object MusicProviderSource {
    /** Metadata key holding the playable address of a track. */
    const val CUSTOM_METADATA_TRACK_SOURCE = "__SOURCE__"
}

package com.midero.mediaplayer.playback

/** Keys shared by the player page, the mini player and MusicService. */
object PlaybackManager {
    /** Metadata key holding the track's AudioInfo JSON. */
    const val METADATA_KEY_AUDIO_INFO = "com.midero.mediaplayer.AUDIO_INFO"

    /** Custom action and its extra that set the playback speed (MusicService reads the same names). */
    const val ACTION_SET_SPEED = "com.midero.mediaplayer.PLAY_SPEED"
    const val KEY_SPEED = "PLAY_SPEED"
}

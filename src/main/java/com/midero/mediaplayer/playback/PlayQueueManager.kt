package com.midero.mediaplayer.playback

import android.support.v4.media.MediaMetadataCompat

/**
 * The play queue of the current album and a pointer to the current item (-1 = none).
 * Skipping wraps around both ends, so completion of the last track goes on with the first one.
 */
class PlayQueueManager {
    private val queue = ArrayList<MediaMetadataCompat>()
    private var currentIndex = -1

    @Synchronized
    fun setQueue(list: List<MediaMetadataCompat>) {
        val currentId = getCurrentMusic()?.description?.mediaId
        queue.clear()
        queue.addAll(list)
        currentIndex = indexOf(currentId)
    }

    @Synchronized
    fun getMusic(audioId: String): MediaMetadataCompat? = queue.getOrNull(indexOf(audioId))

    @Synchronized
    fun setCurrentQueueItem(mediaId: String) {
        val index = indexOf(mediaId)
        if (index >= 0) currentIndex = index
    }

    @Synchronized
    fun skipQueuePosition(amount: Int) {
        if (queue.isEmpty()) return
        currentIndex = (currentIndex + amount).mod(queue.size)
    }

    @Synchronized
    fun getCurrentMusic(): MediaMetadataCompat? = queue.getOrNull(currentIndex)

    @Synchronized
    fun getQueueSize(): Int = queue.size

    @Synchronized
    fun getCurrentIndex(): Int = currentIndex

    /** Back to the first item of the queue. */
    @Synchronized
    fun reset() {
        currentIndex = if (queue.isEmpty()) -1 else 0
    }

    private fun indexOf(mediaId: String?): Int {
        if (mediaId == null) return -1
        return queue.indexOfFirst { mediaId.equals(it.description?.mediaId, ignoreCase = true) }
    }
}

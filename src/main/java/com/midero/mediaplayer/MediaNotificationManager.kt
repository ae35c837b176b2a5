package com.midero.mediaplayer

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.os.Build
import android.os.RemoteException
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.PlaybackStateCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.midero.homeschool.R
import com.midero.homeschool.mediaplayer.activity.PlayMainActivity

/**
 * The media notification of [MusicService]: title, album, cover and previous / play-pause / next buttons.
 * It listens for its own button broadcasts and for [broadcastAction] (stop playback and remove the notification),
 * which the player page and the mini player send.
 */
class MediaNotificationManager(private val service: MusicService) : BroadcastReceiver() {
    private val controller: MediaControllerCompat
    private val notificationManager = NotificationManagerCompat.from(service)
    private var receiverRegistered = false
    private var shown = false

    private val controllerCallback = object : MediaControllerCompat.Callback() {
        override fun onPlaybackStateChanged(state: PlaybackStateCompat?) {
            if (shown) notifyNow()
        }

        override fun onMetadataChanged(metadata: MediaMetadataCompat?) {
            if (shown) notifyNow()
        }
    }

    init {
        val token = service.sessionToken ?: throw RemoteException("MusicService has no session token")
        controller = MediaControllerCompat(service, token)
        registerReceiver()
    }

    fun showNotification() {
        registerReceiver()
        if (!shown) controller.registerCallback(controllerCallback)
        shown = true
        notifyNow()
    }

    fun stopNotification() {
        if (shown) controller.unregisterCallback(controllerCallback)
        shown = false
        notificationManager.cancel(NOTIFICATION_ID)
        if (receiverRegistered) {
            service.unregisterReceiver(this)
            receiverRegistered = false
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        val controls = controller.transportControls
        when (intent.action) {
            ACTION_PLAY -> controls.play()
            ACTION_PAUSE -> controls.pause()
            ACTION_PREV -> controls.skipToPrevious()
            ACTION_NEXT -> controls.skipToNext()
            ACTION_STOP -> {
                controls.stop()
                stopNotification()
            }
        }
    }

    private fun registerReceiver() {
        if (receiverRegistered) return
        val filter = IntentFilter()
        for (action in arrayOf(ACTION_PLAY, ACTION_PAUSE, ACTION_PREV, ACTION_NEXT, ACTION_STOP)) filter.addAction(action)
        if (Build.VERSION.SDK_INT >= 33) {
            service.registerReceiver(this, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            service.registerReceiver(this, filter)
        }
        receiverRegistered = true
    }

    private fun notifyNow() {
        val metadata = controller.metadata ?: return
        val state = controller.playbackState
        if (Build.VERSION.SDK_INT >= 26) {
            val manager = service.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            if (manager.getNotificationChannel(CHANNEL_ID) == null) {
                manager.createNotificationChannel(NotificationChannel(CHANNEL_ID,
                    service.getString(R.string.media_channel_name), NotificationManager.IMPORTANCE_LOW))
            }
        }
        val playing = state?.state == PlaybackStateCompat.STATE_PLAYING
        val builder = NotificationCompat.Builder(service, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_media_play)
            .setContentTitle(metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE))
            .setContentText(metadata.getString(MediaMetadataCompat.METADATA_KEY_ALBUM))
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setOnlyAlertOnce(true)
            .setOngoing(playing)
            .setContentIntent(openPlayerIntent(metadata.description?.mediaId))
            .setDeleteIntent(broadcast(ACTION_STOP))
            .addAction(R.mipmap.ic_media_previous, "", broadcast(ACTION_PREV))
            .addAction(
                if (playing) R.mipmap.ic_media_pause else R.mipmap.ic_media_play, "",
                broadcast(if (playing) ACTION_PAUSE else ACTION_PLAY)
            )
            .addAction(R.mipmap.ic_media_next, "", broadcast(ACTION_NEXT))
            .setStyle(
                androidx.media.app.NotificationCompat.MediaStyle()
                    .setMediaSession(controller.sessionToken)
                    .setShowActionsInCompactView(0, 1, 2)
            )
        val artUrl = metadata.getString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI)
        val art = AlbumArtCache.getInstance().getBitmap(artUrl)
        if (art != null) {
            builder.setLargeIcon(art)
        } else if (!artUrl.isNullOrEmpty()) {
            AlbumArtCache.getInstance().fetch(service, artUrl, object : AlbumArtCache.FetchListener() {
                override fun onFetched(artUrl: String, bitmap: Bitmap) {
                    if (shown) notifyNow()
                }
            })
        }
        notificationManager.notify(NOTIFICATION_ID, builder.build())
    }

    private fun broadcast(action: String): PendingIntent {
        val intent = Intent(action).setPackage(service.packageName)
        return PendingIntent.getBroadcast(service, action.hashCode(), intent, pendingFlags())
    }

    private fun openPlayerIntent(mediaId: String?): PendingIntent {
        val intent = Intent(service, PlayMainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        if (!mediaId.isNullOrEmpty()) intent.putExtra("audio_id", mediaId)
        return PendingIntent.getActivity(service, NOTIFICATION_ID, intent, pendingFlags())
    }

    private fun pendingFlags(): Int =
        PendingIntent.FLAG_UPDATE_CURRENT or (if (Build.VERSION.SDK_INT >= 23) PendingIntent.FLAG_IMMUTABLE else 0)

    companion object {
        private const val NOTIFICATION_ID = 412
        private const val CHANNEL_ID = "media_playback"
        private const val ACTION_PLAY = "com.midero.mediaplayer.play"
        private const val ACTION_PAUSE = "com.midero.mediaplayer.pause"
        private const val ACTION_PREV = "com.midero.mediaplayer.prev"
        private const val ACTION_NEXT = "com.midero.mediaplayer.next"
        private const val ACTION_STOP = "com.midero.mediaplayer.stop"

        /** Action of the broadcast that stops playback and removes the notification. */
        fun broadcastAction(): String = ACTION_STOP
    }
}

/*
 * Runs a media browser service that turns session commands into calls on an AliVodPlayerHelper and
 * mirrors the player's events back into the session's playback state. Client requests enter
 * sessionCallback, which calls the private helper wrappers, and then publishPlaybackState rebuilds
 * a PlaybackStateCompat from the helper and sets it on the session. Loading a track goes from
 * onPlayFromUri to onPrepareFromUri, which stores metadata and prepares the source, then to the
 * helper's onPrepared callback, which calls onPrepare to push the metadata and start playback.
 * Completion and skip requests are passed to clients as one-key session extras.
 */
package com.midero.mediaplayer

import android.net.Uri
import android.os.Bundle
import android.os.RemoteException
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.support.v4.media.session.PlaybackStateCompat.STATE_BUFFERING
import android.support.v4.media.session.PlaybackStateCompat.STATE_NONE
import android.support.v4.media.session.PlaybackStateCompat.STATE_PAUSED
import android.support.v4.media.session.PlaybackStateCompat.STATE_PLAYING
import android.support.v4.media.session.PlaybackStateCompat.STATE_STOPPED
import android.util.Log

import androidx.media.MediaBrowserServiceCompat

import com.aliyun.vodplayer.media.IAliyunVodPlayer

import java.io.IOException

/**
 *   Media browser service that drives playback through [AliVodPlayerHelper] and publishes its state on a MediaSession.
 */
class MusicService : MediaBrowserServiceCompat() {
    private var mediaSession: MediaSessionCompat? = null
    /**
     * Last state set on the session; onPlay, onPause, onPlayFromUri and the notification action
     * read this cached value to decide whether to act, not the helper.
     */
    private var playbackState: PlaybackStateCompat? = null
    private var playerHelper: AliVodPlayerHelper? = null
    private var notificationManager: MediaNotificationManager? = null
    /**
     * Used only by publishPlaybackState, so rebuilding the state and setting it on the session
     * happen as one step.
     */
    private val lock = Object()
    /**
     * Set by the NOW_METADATA action or by onPrepareFromUri, but it reaches the session only when
     * onPrepare calls applyMetadata.
     */
    private var mediaMetadata: MediaMetadataCompat? = null

    private val logTag = "MusicService"
    private val rootId = "__ROOT__"
    /**
     * Every caller gets the same root id, with no extras.
     */
    override fun onGetRoot(clientPackageName: String, clientUid: Int, rootHints: Bundle?): BrowserRoot {
        return BrowserRoot(rootId, null)
    }

    override fun onLoadChildren(parentId: String, result: Result<MutableList<MediaBrowserCompat.MediaItem>>) {
        // The result is detached and no items are sent from this method.
        result.detach()
    }

    override fun onCreate() {
        super.onCreate()
        // Must be assigned before buildPlaybackState runs below, because that method dereferences
        // playerHelper with !!.
        playerHelper = AliVodPlayerHelper(this)
        playerHelper!!.setPlayerCallback(object : AliVodPlayerHelper.PlayerCallback {
            override fun onPlayerStateChanged() {
                // Paused transitions are skipped here; onPause publishes its own state after
                // pausing.
                if (STATE_PAUSED == getPlayerStateCode()) return
                publishPlaybackState()
            }

            override fun onCompletion() {
                putCompletionExtra()
            }

            // Each second of playback the position is published, so clients follow it.
            override fun onPlayStart() {
                publishPlaybackState()
            }

            override fun onPrepared() {
                // The helper's prepared event goes through the session callback, so metadata is
                // applied and playback starts there.
                sessionCallback.onPrepare();
            }

            override fun onSeekComplete(position: Long) {
                publishPlaybackState()
            }

            override fun onStopped() {
                sessionCallback.onStop()
            }

        })
        // This state exists before the session does, so the session starts with a real state
        // instead of an empty one.
        playbackState = buildPlaybackState();
        // Start a new MediaSession
        mediaSession = MediaSessionCompat(this, "MusicService")
        mediaSession?.setCallback(sessionCallback)
        mediaSession?.setFlags(
                MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS
                        or MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS)
        mediaSession?.setPlaybackState(playbackState)
        mediaSession?.setActive(true)

        sessionToken = mediaSession?.sessionToken

        try {
            notificationManager = MediaNotificationManager(this)
        } catch (e: RemoteException) {
            throw IllegalStateException("Could not create a MediaNotificationManager", e)
        }

    }

    /**
     * Initialised when the service is constructed, before onCreate runs, so setCallback and the
     * player callbacks above see a non-null object.
     */
    private val sessionCallback: MediaSessionCompat.Callback = object : MediaSessionCompat.Callback() {
        override fun onPlay() {
            Log.e(logTag, "onPlay")
            // Only a paused state resumes. A stopped or idle player needs onPlayFromUri to load a
            // source first.
            if (playbackState?.state == STATE_PAUSED) {
                startHelper()
                publishPlaybackState()
            }
        }

        override fun onPlayFromSearch(query: String?, extras: Bundle?) {
        }

        override fun onCustomAction(action: String?, extras: Bundle?) {
            super.onCustomAction(action, extras)
            when (action) {
                "com.midero.mediaplayer.NOW_METADATA" -> {
                    if (extras == null || !extras.containsKey("MEDIA_INFO")) return
                    mediaMetadata = extras.getParcelable("MEDIA_INFO")
                }
                "com.midero.mediaplayer.PLAY_SPEED" -> {
                    if (extras == null || !extras.containsKey("PLAY_SPEED")) return
                    // The 1f default applies only if the stored value is not a float, because the
                    // key's presence was checked above.
                    val speed = extras.getFloat("PLAY_SPEED", 1f)
                    applyPlaySpeed(speed)
                }
                "com.midero.mediaplayer.ACTION_SHOW_NOTIFICATION" -> {
                    // The notification is shown only while there is a track, that is when the
                    // state is playing or paused.
                    if (playbackState!!.state == STATE_PLAYING || playbackState!!.state == STATE_PAUSED) {
                        notificationManager!!.showNotification()
                    }
                }
            }
        }

        override fun onPause() {
            Log.e(logTag, "onPause")
            // Pausing acts only if the last published state was PLAYING. For example, a pause sent
            // while buffering does nothing.
            if (playbackState?.state == STATE_PLAYING) {
                pauseHelper()
                publishPlaybackState()
            }
        }

        override fun onSkipToNext() {
            super.onSkipToNext()
            // Skipping is not done here; clients learn of the request through the session extras.
            putSkipToNextExtra()
        };

        override fun onSkipToPrevious() {
            super.onSkipToPrevious()
            putSkipToPreviousExtra()
        }


        override fun onStop() {
            super.onStop()
            // The player is stopped before the state is rebuilt, so the published state reads as
            // STATE_STOPPED.
            stopAndRelease()
            publishPlaybackState()
        }

        override fun onSeekTo(pos: Long) {
            super.onSeekTo(pos)
            seekHelper(pos)
            publishPlaybackState()
        }

        override fun onPlayFromUri(uri: Uri?, extras: Bundle?) {
            try {
                when (playbackState?.state) {
                    // Every state the service publishes takes the request, a loading (buffering)
                    // or stopped player too. The order is prepare (source and metadata), then
                    // start, then publish.
                    STATE_PLAYING, STATE_PAUSED, STATE_NONE, STATE_BUFFERING, STATE_STOPPED -> {
                        // May return early without a new source when the same uri is already
                        // playing. In that case start and publish just refresh the current track.
                        onPrepareFromUri(uri, extras)
                        startHelper()
                        publishPlaybackState()
                    }
                    else -> {
                    }
                }
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }

        override fun onPrepare() {
            super.onPrepare()
            // Pushes any metadata stored by onPrepareFromUri or NOW_METADATA, then publishes the
            // freshly prepared state.
            applyMetadata()
            publishPlaybackState()
            // A paused track stays paused: prepare() from a client that (re)connects must not resume it.
            if (playerHelper?.getPlayerState() != IAliyunVodPlayer.PlayerState.Paused) startHelper()
        }

        override fun onPrepareFromUri(uri: Uri?, bundle: Bundle?) {
            super.onPrepareFromUri(uri, bundle)
            //MEDIA_INFO  没有此数据无法展示播放详情
            if (bundle?.containsKey("MEDIA_INFO") == true) {
                val metadataCompat = bundle.getParcelable<MediaMetadataCompat>("MEDIA_INFO")
                val playingUri = playerHelper?.getPlayer()?.getMediaInfo()?.getVideoId()
                // The uri string is compared with the helper's current video id. The source is
                // kept only when that matches and the player is playing.
                if (playerHelper?.isPlaying() == true && uri.toString().equals(playingUri)) {
                    //播放地址未改变，不重新赋值
                    return
                } else {
                    mediaMetadata = metadataCompat
                }
            }
            // Reached when MEDIA_INFO is missing or the uri changed. The helper prepares the new
            // source, and its onPrepared event later leads to onPrepare.
            setDataSource(uri)
        }
    }

    /**
     * Position, speed and buffered position are read from the helper at call time, so each publish
     * is a fresh snapshot.
     */
    private fun buildPlaybackState(): PlaybackStateCompat {
        return PlaybackStateCompat.Builder()
                .setState(getPlayerStateCode(), playerHelper?.getCurrentPosition()!!, playerHelper!!.getSpeed())
                .setBufferedPosition(playerHelper!!.getBufferedPosition())
                .setActions(actions)
                .build()
    }

    private val actions: Long
        private get() {
            // Play/pause, play-from-media-id, search and skip actions are always offered. Play or
            // pause is added to match the helper's current activity.
            var actions = PlaybackStateCompat.ACTION_PLAY_PAUSE or PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID or PlaybackStateCompat.ACTION_PLAY_FROM_SEARCH or PlaybackStateCompat.ACTION_SKIP_TO_NEXT or PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS

            // For example, while playing the set gains ACTION_PAUSE but not ACTION_PLAY, so a
            // client shows a pause button.
            actions = if (playerHelper!!.isPlaying()) {
                actions or PlaybackStateCompat.ACTION_PAUSE
            } else {
                actions or PlaybackStateCompat.ACTION_PLAY
            }
            return actions
        }

    private fun getPlayerStateCode(): Int {
        if (playerHelper == null) return PlaybackStateCompat.STATE_NONE
        val state = playerHelper?.getPlayerState()
        // Idle is reported as buffering. Prepared depends on isPlaying: playing gives
        // STATE_PLAYING and not playing gives STATE_PAUSED. Any unmapped helper state falls
        // through to STATE_NONE.
        if (IAliyunVodPlayer.PlayerState.Idle == state) {
            return PlaybackStateCompat.STATE_BUFFERING
        } else if (IAliyunVodPlayer.PlayerState.Prepared == state) {
            return if (playerHelper!!.isPlaying()) PlaybackStateCompat.STATE_PLAYING else PlaybackStateCompat.STATE_PAUSED
        } else if (IAliyunVodPlayer.PlayerState.Started == state) {
            return PlaybackStateCompat.STATE_PLAYING
        } else if (IAliyunVodPlayer.PlayerState.Paused == state) {
            return PlaybackStateCompat.STATE_PAUSED
        } else if (IAliyunVodPlayer.PlayerState.Stopped == state) {
            return PlaybackStateCompat.STATE_STOPPED
        }
        return PlaybackStateCompat.STATE_NONE
    }

    private fun putCompletionExtra() {
        val bundle = Bundle()
        // Clients check that the key is present; the 0 value carries nothing. Each setExtras
        // replaces the previous bundle, so only the latest signal is visible.
        bundle.putInt("COMPLETION", 0)
        mediaSession!!.setExtras(bundle)
    }

    override fun onDestroy() {
        super.onDestroy()
        // The timer is stopped before release, then the session is released and the notification
        // removed.
        playerHelper?.stopProgressTimer()
        playerHelper?.release()
        mediaSession?.release()
        notificationManager?.stopNotification()
    }


    private fun pauseHelper() {
        if (playerHelper != null) {
            // The progress timer stops before the pause, and audio focus is given up afterwards.
            playerHelper!!.stopProgressTimer()
            playerHelper!!.pause()
        }
        if (playerHelper != null) {
            playerHelper!!.abandonAudioFocus()
        }
    }

    private fun startHelper() {
        if (playerHelper != null) {
            // Playback starts before the progress timer, and audio focus is requested last.
            playerHelper!!.start()
            playerHelper!!.startProgressTimer()
        }
        if (playerHelper != null) {
            playerHelper!!.requestAudioFocus()
        }
    }

    private fun setDataSource(uri: Uri?) {
        if (playerHelper != null) {
            // The uri is passed as its string form, so a null uri becomes the text "null".
            playerHelper!!.prepare(uri.toString())
        }
    }

    private fun seekHelper(pos: Long) {
        if (playerHelper != null) {
            playerHelper!!.seekTo(pos)
        }
    }

    private fun applyPlaySpeed(speed: Float) {
        playerHelper?.setSpeed(speed)
    }

    private fun putSkipToNextExtra() {
        val bundle = Bundle()
        bundle.putInt("SKIP_TO_NEXT", 0)
        mediaSession!!.setExtras(bundle)
    }

    private fun putSkipToPreviousExtra() {
        val bundle = Bundle()
        bundle.putInt("SKIP_TO_PREVIOUS", 0)
        mediaSession!!.setExtras(bundle)
    }

    private fun stopAndRelease() {
        // Audio focus and the timer are dropped before the player stops. The helper itself stays
        // usable for a later prepare.
        playerHelper?.abandonAudioFocus()
        playerHelper?.stopProgressTimer()
        playerHelper?.stop()
    }

    private fun applyMetadata() {
        if (mediaSession != null) {
            mediaSession!!.setMetadata(mediaMetadata)
        }
    }

    private fun publishPlaybackState() {
        synchronized(lock) {
            // The field and the session are updated together under the lock, so the cached state
            // that onPlay and onPause read matches what clients last received.
            playbackState = buildPlaybackState()
            mediaSession?.setPlaybackState(playbackState)
        }
    }
}

package com.midero.mediaplayer

import android.content.Context
import android.media.AudioManager
import android.os.Handler
import android.os.Looper
import com.aliyun.vodplayer.media.AliyunLocalSource
import com.aliyun.vodplayer.media.AliyunVodPlayer
import com.aliyun.vodplayer.media.IAliyunVodPlayer

/**
 * Plays one address at a time on the VOD player and reports its events through [PlayerCallback].
 * No player exists before the first [prepare] or after [stop], so [getPlayer] and [getPlayerState] are null then.
 */
class AliVodPlayerHelper(context: Context) {
    private val appContext: Context = context.applicationContext ?: context
    private var player: IAliyunVodPlayer? = null
    private var callback: PlayerCallback? = null
    private var speed = 1.0f
    private val audioManager = appContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager?

    /** A permanent loss of audio focus stops playback. */
    private val focusListener = AudioManager.OnAudioFocusChangeListener { change ->
        if (change == AudioManager.AUDIOFOCUS_LOSS) stop()
    }

    interface PlayerCallback {
        fun onPrepared() {}
        fun onCompletion() {}
        fun onError(error: String) {}
        fun onStopped() {}
        fun onPlayerStateChanged() {}
        fun onSeekComplete(position: Long) {}
        /** Playback started, and each second of it while the progress timer runs. */
        fun onPlayStart() {}
        fun onPlayResume() {}
    }

    private val progressHandler = Handler(Looper.getMainLooper())
    private val progressTick = object : Runnable {
        override fun run() {
            if (isPlaying()) callback?.onPlayStart()
            progressHandler.postDelayed(this, 1000)
        }
    }

    fun startProgressTimer() {
        progressHandler.removeCallbacks(progressTick)
        progressHandler.post(progressTick)
    }

    fun stopProgressTimer() = progressHandler.removeCallbacks(progressTick)

    fun setPlayerCallback(callback: PlayerCallback?) {
        this.callback = callback
    }

    fun getPlayer(): IAliyunVodPlayer? = player

    /** Loads the address; playback starts with [start] once [PlayerCallback.onPrepared] has come. */
    fun prepare(url: String?) {
        val vodPlayer = player ?: createPlayer()
        val builder = AliyunLocalSource.AliyunLocalSourceBuilder()
        builder.setSource(url)
        vodPlayer.prepareAsync(builder.build())
        callback?.onPlayerStateChanged()
    }

    private fun createPlayer(): IAliyunVodPlayer {
        val vodPlayer = AliyunVodPlayer(appContext)
        vodPlayer.setOnPreparedListener { callback?.onPrepared() }
        vodPlayer.setOnCompletionListener {
            callback?.onPlayerStateChanged()
            callback?.onCompletion()
        }
        vodPlayer.setOnErrorListener { _, message ->
            callback?.onPlayerStateChanged()
            callback?.onError(message)
        }
        vodPlayer.setOnSeekCompleteListener { callback?.onSeekComplete(getCurrentPosition()) }
        vodPlayer.setPlaySpeed(speed)
        player = vodPlayer
        return vodPlayer
    }

    /** Starts a prepared source, or resumes a paused one. */
    fun start() {
        val resuming = player?.playerState == IAliyunVodPlayer.PlayerState.Paused
        player?.start()
        callback?.onPlayerStateChanged()
        if (resuming) callback?.onPlayResume() else if (isPlaying()) callback?.onPlayStart()
    }

    fun resume() {
        player?.resume()
        callback?.onPlayerStateChanged()
    }

    fun pause() {
        player?.pause()
        callback?.onPlayerStateChanged()
    }

    /**
     * Stops and releases the player (MusicService's stopAndRelease relies on this), so the state reads null
     * afterwards and a new [prepare] can follow. Listeners hear of it once.
     */
    fun stop() {
        val vodPlayer = player ?: return
        vodPlayer.stop()
        vodPlayer.release()
        player = null
        callback?.onPlayerStateChanged()
        callback?.onStopped()
    }

    fun reset() {
        player?.reset()
    }

    fun release() {
        player?.release()
        player = null
        abandonAudioFocus()
    }

    fun isPlaying(): Boolean = player?.playerState == IAliyunVodPlayer.PlayerState.Started

    fun seekTo(position: Long) {
        player?.seekTo(position.toInt())
    }

    fun getCurrentPosition(): Long = player?.currentPosition ?: 0L

    fun getBufferedPosition(): Long = player?.bufferingPosition ?: 0L

    fun getPlayerState(): IAliyunVodPlayer.PlayerState? = player?.playerState

    fun getSpeed(): Float = speed

    fun setSpeed(speed: Float) {
        this.speed = speed
        player?.setPlaySpeed(speed)
        callback?.onPlayerStateChanged()
    }

    @Suppress("DEPRECATION")
    fun requestAudioFocus() {
        audioManager?.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)
    }

    @Suppress("DEPRECATION")
    fun abandonAudioFocus() {
        audioManager?.abandonAudioFocus(focusListener)
    }
}

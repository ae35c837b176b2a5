/*
 * Plays one audio URL at a time through an AliVodPlayerHelper that is created on first use, and
 * animates an optional Lottie view while that audio runs. Every player event resets the animation
 * or starts playback, then goes on to the optional outer callback. The lock and the destroyed flag
 * keep play and onDestroy from overlapping, and after onDestroy every play call returns at once.
 */
package com.midero.homeschool.reading.ui

import android.content.Context
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import com.airbnb.lottie.LottieAnimationView
import com.midero.mediaplayer.AliVodPlayerHelper

class AudioPlayController(
    val ctx: Context,
    val callback: AliVodPlayerHelper.PlayerCallback? = null
) :
    LifecycleObserver {

    var player: AliVodPlayerHelper? = null
    var view: LottieAnimationView? = null
    @Volatile
    var destroyed: Boolean = false
    private val lock = Object()

    private fun releasePlayer() {
        player?.stop()
        player?.reset()
        player?.release()
    }

    fun isPlaying(): Boolean = player?.isPlaying() ?: false

    fun play(url: String, view: LottieAnimationView? = null) {
        synchronized(lock) {
            if (destroyed) {
                return
            }
            if (player == null) {
                player = AliVodPlayerHelper(ctx)
            }
            // Stops and rewinds the previous item's animation, so only the new view animates.
            if (this.view != null) {
                resetAnimation()
                this.view = null
            }
            this.view = view;
            player!!.setPlayerCallback(object : AliVodPlayerHelper.PlayerCallback {
                override fun onCompletion() {
                    resetAnimation()
                    callback?.onCompletion()
                }

                override fun onError(error: String) {
                    resetAnimation()
                    callback?.onError(error)
                }

                override fun onPrepared() {
                    player?.start()
                    callback?.onPrepared()
                }

                override fun onStopped() {
                    resetAnimation()
                    callback?.onStopped()
                }
            })

            player?.prepare(url);

            // The animation starts as soon as prepare is requested, before onPrepared fires.
            view?.playAnimation()
        }
    }

    /**
     * This method does not take the lock or set destroyed, and it keeps the player reference, so a
     * later play reuses the same player object.
     */
    fun release() {
        resetAnimation()
        releasePlayer()
    }

    fun resetAnimation() {
        this.view?.cancelAnimation()
        this.view?.setFrame(0)
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun onDestroy() {
        synchronized(lock) {
            // Repeated destroy calls return here, so the player is released at most once.
            if (destroyed) {
                return
            }
            releasePlayer()
            this.view = null
            this.destroyed = true
        }
    }


}

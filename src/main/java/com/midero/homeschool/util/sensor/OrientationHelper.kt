/*
 * Snaps raw orientation degrees to 0, 90, 180 or 270 and passes the result to the listener.
 * Lifecycle create and destroy events enable and disable sensor listening. Pause and resume only
 * mute and unmute the callback, and the sensor stays enabled meanwhile.
 */
package com.midero.homeschool.util.sensor

import android.content.Context
import android.view.OrientationEventListener
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent

class OrientationHelper(ctx: Context, private val changedListener: (Int) -> Unit) : OrientationEventListener(ctx),
    LifecycleObserver {
    private val lock = Any()
    private var paused = false


    fun stop() {
        synchronized(lock) {
            disable()
        }
    }

    fun start() {
        synchronized(lock) {
            // If the device cannot report orientation, the listener is disabled and no callbacks
            // arrive.
            if (canDetectOrientation()) {
                enable()
            } else {
                disable()
            }
        }
    }

    override fun onOrientationChanged(orientation: Int) {
        if (orientation == ORIENTATION_UNKNOWN)
            return
        var newOrientation = 0
        // Only readings within 19 degrees of 90, 180 or 270 map there; everything else, including
        // 351 to 19, stays 0. For example, 100 gives 90, 45 gives 0 and 130 gives 0.
        if (orientation <= 350 && orientation >= 20) {
            if (71 <= orientation && orientation <= 109) {
                newOrientation = 90
            } else if (161 <= orientation && orientation <= 199) {
                newOrientation = 180
            } else if (251 <= orientation && orientation <= 289) {
                newOrientation = 270
            }
        }
        // While paused, readings are computed but dropped.
        if (!paused) {
            changedListener.invoke(newOrientation)
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    fun onPause() {
        synchronized(lock) {
            paused = true
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    fun onResume() {
        synchronized(lock) {
            paused = false
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    fun onCreate() {
        start()
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun onDestroy() {
        stop()
    }

}

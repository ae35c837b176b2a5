package com.midero.homeschool.mediaplayer.utils

import android.content.Context
import android.view.OrientationEventListener

/** Follows the device's orientation sensor while watching; [orientation] is the last angle, or -1. */
class OrientationWatchDog(context: Context) : OrientationEventListener(context) {
    var orientation = ORIENTATION_UNKNOWN
        private set

    fun startWatch() {
        if (canDetectOrientation()) enable()
    }

    override fun onOrientationChanged(angle: Int) {
        orientation = angle
    }
}

package com.midero.toolkit.util

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View

/** Draws [view] into a new bitmap on the UI thread and hands it to [callback]. */
fun captureView(view: View, activity: Activity, callback: (Bitmap) -> Unit) {
    activity.runOnUiThread {
        val bmp = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bmp))
        callback(bmp)
    }
}

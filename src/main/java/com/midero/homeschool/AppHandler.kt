/*
 * Posts a Runnable, after an optional delay, onto the Handler returned by the App application
 * object.
 */
package com.midero.homeschool

import android.content.Context

fun Context.postDelayedOnAppHandler(r: Runnable, delayMillis: Long = 0) {
    val application = applicationContext as App
    val handler = application.getHandler()
    handler.postDelayed(r, delayMillis)
}

/**
 * Renamed on the JVM because both functions would otherwise compile to the same static signature.
 */
@JvmName("postDelayedOnAppHandlerOf")
fun postDelayedOnAppHandler(context: Context, r: Runnable, delayMillis: Long = 0) {
    context.postDelayedOnAppHandler(r, delayMillis)
}

/*
 * Sends debug, info and error messages to the Android log, all under one shared tag.
 */
package com.midero.homeschool.util

import android.util.Log

/** App log under one tag. */
object LogUtil {
    private const val TAG = "homeschool"

    fun d(msg: String = "") {
        Log.d(TAG, msg)
    }

    fun i(msg: String) {
        Log.i(TAG, msg)
    }

    fun e(msg: String) {
        Log.e(TAG, msg)
    }
}

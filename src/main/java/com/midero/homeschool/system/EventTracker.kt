package com.midero.homeschool.system

import android.content.Context
import com.midero.homeschool.util.LogUtil

/**
 * Stand-in for the analytics event call site (the analytics SDK is not available): events are
 * only written to the debug log, nothing is sent anywhere.
 */
object EventTracker {
    fun track(ctx: Context, eventId: String) {
        LogUtil.d("track $eventId")
    }
}

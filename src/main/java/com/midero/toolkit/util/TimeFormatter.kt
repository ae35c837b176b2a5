package com.midero.toolkit.util

import java.util.Locale

object TimeFormatter {
    /** A timestamp in milliseconds as local "yyyy-MM-dd HH:mm". */
    @JvmStatic
    fun formatTime(ms: Long): String = java.text.SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(ms)

    /** Milliseconds as "mm:ss", or "h:mm:ss" from one hour on. */
    @JvmStatic
    fun formatDuration(ms: Long): String {
        val s = ms / 1000
        return if (s >= 3600) String.format(Locale.US, "%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60)
        else String.format(Locale.US, "%02d:%02d", s / 60, s % 60)
    }
}

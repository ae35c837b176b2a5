package com.midero.toolkit.util

import android.os.SystemClock
import android.view.View

/** Click binding that drops clicks coming sooner than the interval after the last accepted one. */
object ClickBinder {
    @JvmStatic
    @JvmOverloads
    fun bind(view: View, intervalMs: Long = 500, action: (View) -> Unit) {
        var last = 0L
        view.setOnClickListener {
            val now = SystemClock.elapsedRealtime()
            if (last == 0L || now - last >= intervalMs) {
                last = now
                action(it)
            }
        }
    }
}

fun View.singleClick(interval: Long = 500, action: (View) -> Unit) = ClickBinder.bind(this, interval, action)

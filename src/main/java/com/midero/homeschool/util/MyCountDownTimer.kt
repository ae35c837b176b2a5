package com.midero.homeschool.util

import android.os.CountDownTimer
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

/**
 * Countdown reporting the seconds left on every tick and 0 when it ends (by then isRunning() is
 * false). As a lifecycle observer it stops when its owner is destroyed.
 */
class MyCountDownTimer(
    private val millisInFuture: Long,
    private val countDownInterval: Long,
    private val onTick: (Long) -> Unit
) : DefaultLifecycleObserver {
    private var running = false
    private val timer = object : CountDownTimer(millisInFuture, countDownInterval) {
        override fun onTick(millisUntilFinished: Long) {
            this@MyCountDownTimer.onTick((millisUntilFinished + 999) / 1000)
        }

        override fun onFinish() {
            running = false
            this@MyCountDownTimer.onTick(0)
        }
    }

    fun start() {
        running = true
        timer.start()
    }

    fun cancel() {
        timer.cancel()
        running = false
    }

    fun isRunning(): Boolean = running

    /** True once the countdown has ended (or before it starts). */
    val hasFinish: Boolean get() = !running

    fun setRunning(running: Boolean) {
        this.running = running
    }

    override fun onDestroy(owner: LifecycleOwner) {
        cancel()
    }
}

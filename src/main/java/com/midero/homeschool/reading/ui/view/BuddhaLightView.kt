/*
 * Draws a bitmap on a white background as this view's background and keeps turning it while the
 * view is attached. A handler loop starts when the view is attached and is cleared when it is
 * detached; each step adds 6 degrees and schedules the next step 100 ms later, so a full turn
 * takes about 6 seconds.
 */
package com.midero.homeschool.reading.ui.view

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Handler
import android.os.Message
import android.util.AttributeSet
import android.view.View

import com.midero.homeschool.R

import drawable.RotateBitmapDrawable

class BuddhaLightView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
        View(context, attrs, defStyleAttr) {

    val rotateDrawable = RotateBitmapDrawable()
    val animHandler = object : Handler() {
        // Each message rotates once and posts the next one, so the single message sent on attach
        // keeps the loop going.
        override fun handleMessage(msg: Message) {
            rotateBy(6f)
            sendEmptyMessageDelayed(0, 100)
        }
    }

    init {
        rotateDrawable.bitmap = BitmapFactory.decodeResource(resources, R.mipmap.buddha_light)
        rotateDrawable.backgroundColor = Color.WHITE
        background = rotateDrawable
    }


    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        animHandler.sendEmptyMessage(0)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Removing every pending message ends the loop; otherwise it would keep posting after
        // detach.
        animHandler.removeCallbacksAndMessages(null)
    }

    fun rotateBy(degrees: Float) {
        // The angle keeps growing with no wrap at 360; invalidate redraws the background with the
        // new angle.
        rotateDrawable.degrees = rotateDrawable.degrees + degrees
        invalidate()
    }
}

/*
 * A white, padded text label that serves as the player's back control; setOnBackClickListener
 * routes taps on the whole view to the given listener.
 */
package com.midero.homeschool.mediaplayer.view.control

import android.content.Context
import android.graphics.Color
import android.widget.TextView
import com.midero.homeschool.R

/** The player's control bar: its back button tells [OnBackClickListener]. */
class ControlView(context: Context) : TextView(context) {
    interface OnBackClickListener {
        fun onClick()
    }

    init {
        setText(R.string.player_back)
        setTextColor(Color.WHITE)
        setPadding(24, 16, 24, 16)
    }

    /**
     * Replaces any click listener set before.
     */
    fun setOnBackClickListener(listener: OnBackClickListener) {
        setOnClickListener { listener.onClick() }
    }
}

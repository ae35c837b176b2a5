package com.midero.homeschool.main.ui.view

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import com.midero.toolkit.util.dpToPx

/**
 * Background of a choice box: a rounded outline, filled in the app's blue while checked (or when
 * [selected] marks it from the start).
 */
class CheckBoxBackgroundDrawable(context: Context, selected: Boolean) : StateListDrawable() {
    init {
        fun shape(fill: Int, stroke: Int) = GradientDrawable().apply {
            cornerRadius = dpToPx(context, 20f).toFloat()
            setColor(fill)
            setStroke(dpToPx(context, 1f), stroke)
        }
        val on = shape(Color.parseColor("#FF2DB7F5"), Color.parseColor("#FF2DB7F5"))
        addState(intArrayOf(android.R.attr.state_checked), on)
        addState(intArrayOf(), if (selected) on else shape(Color.WHITE, Color.parseColor("#FFC8CBD3")))
    }
}

package com.midero.toolkit.view

import android.graphics.drawable.GradientDrawable
import android.view.View

object RectangleDrawable {
    /** Sets the view's background to a rectangle with [radius] px corners: one colour or a left-to-right gradient. */
    @JvmStatic
    fun applyTo(view: View, colors: IntArray, radius: Int) {
        val drawable = if (colors.size > 1) GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, colors)
        else GradientDrawable().apply { setColor(colors[0]) }
        drawable.cornerRadius = radius.toFloat()
        view.background = drawable
    }
}

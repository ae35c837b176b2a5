package com.midero.toolkit.view

import android.graphics.drawable.GradientDrawable
import android.view.View
import com.midero.toolkit.util.dpToPx

object DashBorderDrawable {
    /** Sets the view's background to a dashed 1 dp border in [color] with [radius] px corners. */
    @JvmStatic
    fun bind(view: View, radius: Int, color: Int) {
        val ctx = view.context
        view.background = GradientDrawable().apply {
            cornerRadius = radius.toFloat()
            setStroke(dpToPx(ctx, 1f), color, dpToPx(ctx, 4f).toFloat(), dpToPx(ctx, 3f).toFloat())
        }
    }
}

/*
 * A shadowed background whose two top corners are rounded and whose bottom corners are square, set
 * on a view through the parent class's install step.
 */
package com.midero.toolkit.view

import android.graphics.Color
import android.view.View

/** A board: the shadowed rectangle with only its two top corners rounded. */
class BoardShadowDrawable(colors: IntArray, radius: Int, shadowRadius: Int, shadowColor: Int, offsetX: Int, offsetY: Int) :
    RectangleShadowDrawable(
        colors, floatArrayOf(radius.toFloat(), radius.toFloat(), radius.toFloat(), radius.toFloat(), 0f, 0f, 0f, 0f),
        shadowRadius, shadowColor, offsetX, offsetY
    ) {
    companion object {
        /**
         * Null colors give a plain white board; install also switches the view to a software
         * layer, which the shadow layer needs to be drawn.
         */
        @JvmStatic
        fun applyTo(
            view: View,
            colors: IntArray? = null,
            radius: Int = 0,
            shadowColor: Int = RectangleShadowDrawable.DEFAULT_SHADOW_COLOR,
            shadowRadius: Int = RectangleShadowDrawable.DEFAULT_SHADOW_RADIUS,
            offsetX: Int = 0,
            offsetY: Int = 0
        ) = RectangleShadowDrawable.install(view, BoardShadowDrawable(colors ?: intArrayOf(Color.WHITE), radius, shadowRadius, shadowColor, offsetX, offsetY))
    }
}

package com.midero.toolkit.view

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.view.View

/**
 * A rounded rectangle filled with [colors] (one colour, or a left-to-right gradient) casting a
 * blurred shadow of [shadowRadius] px, moved by [offsetX]/[offsetY]. The shape is inset by the
 * shadow radius so the shadow stays inside the bounds. [radii] are the 8 corner radii of a Path.
 */
open class RectangleShadowDrawable(
    private val colors: IntArray,
    private val radii: FloatArray,
    private val shadowRadius: Int,
    private val shadowColor: Int,
    private val offsetX: Int = 0,
    private val offsetY: Int = 0
) : android.graphics.drawable.Drawable() {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val path = Path()

    override fun onBoundsChange(bounds: Rect) {
        val rect = RectF(bounds)
        rect.inset(shadowRadius.toFloat(), shadowRadius.toFloat())
        path.reset()
        path.addRoundRect(rect, radii, Path.Direction.CW)
        paint.shader = if (colors.size > 1)
            LinearGradient(rect.left, 0f, rect.right, 0f, colors, null, Shader.TileMode.CLAMP) else null
        paint.color = colors.firstOrNull() ?: Color.WHITE
        if (shadowRadius > 0) {
            paint.setShadowLayer(shadowRadius.toFloat(), offsetX.toFloat(), offsetY.toFloat(), shadowColor)
        }
    }

    override fun draw(canvas: Canvas) = canvas.drawPath(path, paint)

    override fun setAlpha(alpha: Int) {
        paint.alpha = alpha
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
    }

    @Deprecated("Deprecated in Drawable")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT

    companion object {
        const val DEFAULT_SHADOW_COLOR = 0x33000000
        const val DEFAULT_SHADOW_RADIUS = 12

        /** Sets the view's background to a white (or [colors]) rounded card with a shadow. */
        @JvmStatic
        fun setShadowDrawable(
            view: View,
            colors: IntArray? = null,
            radius: Int = 0,
            shadowRadius: Int = DEFAULT_SHADOW_RADIUS,
            shadowColor: Int = DEFAULT_SHADOW_COLOR
        ) = install(view, RectangleShadowDrawable(colors ?: intArrayOf(Color.WHITE), FloatArray(8) { radius.toFloat() },
            shadowRadius, shadowColor))

        /** Shadow layers are drawn only in software. */
        internal fun install(view: View, drawable: RectangleShadowDrawable) {
            view.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
            view.background = drawable
        }
    }
}

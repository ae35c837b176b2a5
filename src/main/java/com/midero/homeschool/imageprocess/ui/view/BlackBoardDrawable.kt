/*
 * Fills one dark, translucent band with curved corners over its canvas. The outline comes from
 * CameraReferLineView's companion path builders, using boardHeight as the band's thickness and
 * radius for the corner curves.
 */
package com.midero.homeschool.imageprocess.ui.view

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.drawable.Drawable
import com.midero.toolkit.util.dpToPxFloat

/**
 * Angle 0 draws the board along the bottom and 90 draws it along the right edge. Any other angle
 * draws nothing.
 */
class BlackBoardDrawable(val ctx: Context, private val boardHeight:Float=0f, private val angle: Int = 0) :
    Drawable() {
    companion object {
        /**
         * Alpha 210 of 255. ImageCropActivity reuses this colour for its bottom bar so the two
         * match.
         */
        val boardColor = Color.argb(210, 0, 0, 0)
    }
    /**
     * 15dp corner curve, converted on first use.
     */
    val radius:Float by lazy { dpToPxFloat(ctx,15f) }
    private val paint: Paint = Paint().apply {
        isAntiAlias = true
        color = boardColor
        alpha = Color.alpha(boardColor)
        style = Paint.Style.FILL
    }

    override fun draw(canvas: Canvas) {
        // Uses the canvas size rather than the drawable's bounds, so the band is placed against
        // the whole canvas.
        val width = canvas.width.toFloat()
        val height = canvas.height.toFloat()
        when(angle) {
            0->{
                val path = CameraReferLineView.createTopBoardPath(width,height, boardHeight,radius)
                canvas.drawPath(path, paint)
            }
            90->{
                val path = CameraReferLineView.createBottomBoardPath(width,height, boardHeight,radius)
                canvas.drawPath(path, paint)
            }
        }

    }

    override fun setAlpha(alpha: Int) {
        // Replaces the paint's alpha of 210 with the caller's value.
        paint.alpha = alpha
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {

    }

    override fun setBounds(left: Int, top: Int, right: Int, bottom: Int) {
        super.setBounds(left, top, right, bottom)
        RectF(left.toFloat(), top.toFloat(), right.toFloat(), bottom.toFloat())
    }

    @SuppressLint("WrongConstant")
    override fun getOpacity(): Int {
        return PixelFormat.UNKNOWN
    }
}

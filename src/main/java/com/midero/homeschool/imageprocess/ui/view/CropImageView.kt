/*
 * Fits the bitmap into the padded view area with a centred matrix and records the on-screen image
 * rectangle. The crop frame is kept in view coordinates and starts as the whole image. A
 * touch-down picks a corner within the touch area, or none. The detector's drags then move that
 * corner or the whole frame, and its scales grow or shrink the frame about its centre. Every
 * change goes through changed(), which clips the frame to the image, tells the listener and
 * redraws. onDraw dims what lies outside the frame.
 */
package com.midero.homeschool.imageprocess.ui.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import com.midero.homeschool.imageprocess.ui.CustomGestureDetector
import com.midero.toolkit.util.dpToPxFloat
import gesture.OnGestureListener
import kotlin.math.abs

/**
 * Shows a bitmap fitted into the view with a crop frame over it. Dragging near a corner moves that corner, dragging
 * elsewhere moves the frame, pinching resizes it; the frame stays on the picture.
 */
class CropImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    interface StatusChangeListener {
        fun onStatusChanged()
    }

    private var bitmap: Bitmap? = null
    private var listener: StatusChangeListener? = null
    private val imageBounds = RectF()
    private val cropRect = RectF()
    private val minSize = dpToPxFloat(context, 40f)
    private val touchArea = dpToPxFloat(context, 24f)
    /**
     * Index into the corner list built on touch-down: 0 top-left, 1 top-right, 2 bottom-left, 3
     * bottom-right, -1 for none.
     */
    private var corner = -1
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    private val framePaint = Paint().apply { color = Color.WHITE; style = Paint.Style.STROKE; strokeWidth = dpToPxFloat(context, 2f) }
    private val dimPaint = Paint().apply { color = 0x99000000.toInt() }

    /** Maps the bitmap's pixels to the view. */
    val displayBitmapMatrix = Matrix()

    private val detector = CustomGestureDetector(context, object : OnGestureListener {
        override fun onDrag(dx: Float, dy: Float) {
            // A corner drag moves only that corner's two edges and is not limited here; changed()
            // clips the result. A frame drag is limited so no edge leaves the image. For example,
            // with the frame 10 px from the image's left edge, a dx of -30 becomes -10.
            when (corner) {
                0 -> { cropRect.left += dx; cropRect.top += dy }
                1 -> { cropRect.right += dx; cropRect.top += dy }
                2 -> { cropRect.left += dx; cropRect.bottom += dy }
                3 -> { cropRect.right += dx; cropRect.bottom += dy }
                else -> cropRect.offset(
                    dx.coerceIn(imageBounds.left - cropRect.left, imageBounds.right - cropRect.right),
                    dy.coerceIn(imageBounds.top - cropRect.top, imageBounds.bottom - cropRect.bottom))
            }
            changed()
        }

        override fun onFling(startX: Float, startY: Float, velocityX: Float, velocityY: Float) {}

        // The frame grows about its own centre, not the focus point. A 200 px wide frame with
        // factor 1.1 gains 10 px on each side.
        override fun onScale(scaleFactor: Float, focusX: Float, focusY: Float) {
            val dw = cropRect.width() * (scaleFactor - 1) / 2
            val dh = cropRect.height() * (scaleFactor - 1) / 2
            cropRect.inset(-dw, -dh)
            changed()
        }
    })

    fun setStatusChangeListener(listener: StatusChangeListener?) {
        this.listener = listener
    }

    /**
     * Refits the matrix and resets the frame to the whole displayed image, so any earlier frame is
     * lost.
     */
    fun setBitmap(bitmap: Bitmap?) {
        this.bitmap = bitmap
        fit()
        cropRect.set(imageBounds)
        changed()
    }

    /** A frame of at least 40 dp each way. */
    fun isCropValid() = bitmap != null && cropRect.width() >= minSize && cropRect.height() >= minSize

    /** The frame in view coordinates; null with no picture. */
    fun getCropRect(): RectF? = if (bitmap == null) null else RectF(cropRect)

    /**
     * A size change refits the bitmap, which also resets the frame.
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        setBitmap(bitmap)
    }

    private fun fit() {
        val b = bitmap
        displayBitmapMatrix.reset()
        imageBounds.setEmpty()
        // With no bitmap or no size yet, the matrix stays identity and imageBounds stays empty.
        // onSizeChanged fits again once the view has a size.
        if (b == null || width == 0 || height == 0) return
        displayBitmapMatrix.setRectToRect(RectF(0f, 0f, b.width.toFloat(), b.height.toFloat()),
            RectF(paddingLeft.toFloat(), paddingTop.toFloat(), (width - paddingRight).toFloat(), (height - paddingBottom).toFloat()),
            Matrix.ScaleToFit.CENTER)
        // imageBounds is the bitmap's rectangle after the centred fit. It lies inside the padded
        // area, with empty margins on one axis when the aspect ratios differ.
        displayBitmapMatrix.mapRect(imageBounds, RectF(0f, 0f, b.width.toFloat(), b.height.toFloat()))
    }

    private fun changed() {
        // intersect clips the frame to the image in place. A frame wholly off the image becomes
        // empty, and isCropValid then fails.
        if (!cropRect.intersect(imageBounds)) cropRect.setEmpty()
        listener?.onStatusChanged()
        invalidate()
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.actionMasked == MotionEvent.ACTION_DOWN) {
            val corners = listOf(cropRect.left to cropRect.top, cropRect.right to cropRect.top, cropRect.left to cropRect.bottom, cropRect.right to cropRect.bottom)
            // The first corner within touchArea on both axes wins. -1 means the drag moves the
            // whole frame.
            corner = corners.indexOfFirst { (x, y) -> abs(event.x - x) < touchArea && abs(event.y - y) < touchArea }
        }
        // The view claims every event, so it keeps getting the rest of the gesture.
        return detector.onTouchEvent(event) || true
    }

    override fun onDraw(canvas: Canvas) {
        val b = bitmap ?: return
        canvas.drawBitmap(b, displayBitmapMatrix, paint)
        // Four dim bands: full width above and below the frame, then left and right of it between
        // the frame's top and bottom.
        canvas.drawRect(imageBounds.left, imageBounds.top, imageBounds.right, cropRect.top, dimPaint)
        canvas.drawRect(imageBounds.left, cropRect.bottom, imageBounds.right, imageBounds.bottom, dimPaint)
        canvas.drawRect(imageBounds.left, cropRect.top, cropRect.left, cropRect.bottom, dimPaint)
        canvas.drawRect(cropRect.right, cropRect.top, imageBounds.right, cropRect.bottom, dimPaint)
        canvas.drawRect(cropRect, framePaint)
    }
}

/*
 * Draws a fill colour, then a bitmap rotated about the centre of the bounds; each property setter
 * asks for a redraw, and alpha and colour filter reach only the bitmap's paint.
 */
package drawable

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable

/** The background colour over the bounds, and the bitmap at their centre, turned by [degrees] about it. */
class RotateBitmapDrawable : Drawable() {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    var bitmap: Bitmap? = null
        set(value) { field = value; invalidateSelf() }
    var degrees: Float = 0f
        set(value) { field = value; invalidateSelf() }
    var backgroundColor: Int = 0
        set(value) { field = value; invalidateSelf() }

    override fun draw(canvas: Canvas) {
        canvas.drawColor(backgroundColor)
        val bmp = bitmap ?: return
        canvas.save()
        // Saving before the rotation and restoring after keeps it from turning later drawing on
        // the same canvas.
        canvas.rotate(degrees, bounds.exactCenterX(), bounds.exactCenterY())
        // Offsets by half the bitmap size so its centre lands on the bounds' centre: a 100×60
        // bitmap in 200×200 bounds is drawn from (50, 70).
        canvas.drawBitmap(bmp, bounds.exactCenterX() - bmp.width / 2f, bounds.exactCenterY() - bmp.height / 2f, paint)
        canvas.restore()
    }

    override fun setAlpha(alpha: Int) {
        paint.alpha = alpha
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
    }

    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}

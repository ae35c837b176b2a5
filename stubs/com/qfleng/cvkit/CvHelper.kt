// Stand-in for com.qfleng.cvkit (the native OpenCV image kit), which is not served. Does the work in plain Kotlin
// on ARGB pixels: copy a bitmap into a Mat and back, and blur (a box blur of the given kernel size).
package com.qfleng.cvkit

import android.graphics.Bitmap
import com.qfleng.cvkit.cv.Mat

object CvHelper {
    /** The real kit loads its native library here; the stand-in has nothing to load. */
    fun init() {
    }

    fun openCvVersion(): String = "cvkit stand-in (no native OpenCV)"

    fun bitmapToMat(bitmap: Bitmap, mat: Mat) {
        val w = bitmap.width
        val h = bitmap.height
        val px = IntArray(w * h)
        bitmap.getPixels(px, 0, w, 0, 0, w, h)
        mat.pixels = px
        mat.width = w
        mat.height = h
    }

    fun matToBitmap(mat: Mat, bitmap: Bitmap) {
        val w = minOf(mat.width, bitmap.width)
        val h = minOf(mat.height, bitmap.height)
        if (w <= 0 || h <= 0) return
        bitmap.setPixels(mat.pixels, 0, mat.width, 0, 0, w, h)
    }

    /** Box blur with a ksize x ksize kernel (edges clamped), in place. */
    fun blur(mat: Mat, ksize: Int) {
        val w = mat.width
        val h = mat.height
        if (w == 0 || h == 0 || ksize <= 1) return
        val r = ksize / 2
        val tmp = IntArray(w * h)
        boxPass(mat.pixels, tmp, w, h, r, true)
        boxPass(tmp, mat.pixels, w, h, r, false)
    }

    private fun boxPass(src: IntArray, dst: IntArray, w: Int, h: Int, r: Int, horizontal: Boolean) {
        val lines = if (horizontal) h else w
        val len = if (horizontal) w else h
        val n = 2 * r + 1
        for (line in 0 until lines) {
            fun at(i: Int): Int {
                val c = i.coerceIn(0, len - 1)
                return if (horizontal) src[line * w + c] else src[c * w + line]
            }
            var a = 0; var rr = 0; var g = 0; var b = 0
            for (i in -r..r) {
                val p = at(i)
                a += p ushr 24; rr += (p shr 16) and 0xFF; g += (p shr 8) and 0xFF; b += p and 0xFF
            }
            for (i in 0 until len) {
                val out = ((a / n) shl 24) or ((rr / n) shl 16) or ((g / n) shl 8) or (b / n)
                if (horizontal) dst[line * w + i] = out else dst[i * w + line] = out
                val pOut = at(i - r)
                val pIn = at(i + r + 1)
                a += (pIn ushr 24) - (pOut ushr 24)
                rr += ((pIn shr 16) and 0xFF) - ((pOut shr 16) and 0xFF)
                g += ((pIn shr 8) and 0xFF) - ((pOut shr 8) and 0xFF)
                b += (pIn and 0xFF) - (pOut and 0xFF)
            }
        }
    }
}

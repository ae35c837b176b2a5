// Stand-in for com.qfleng.cvkit (the native OpenCV image kit), which is not served. Does the work in plain Kotlin
// on ARGB pixels: copy a bitmap into a Mat and back, blur (a box blur of the given kernel size), rotate by quarter
// turns and turn black-and-white against the picture's mean brightness.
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

    /** A copy of [mat] turned clockwise by [angle] degrees (a multiple of 90). */
    fun rotate(mat: Mat, angle: Int): Mat? {
        val turns = ((angle / 90) % 4 + 4) % 4
        val w = mat.width
        val h = mat.height
        val out = Mat()
        out.width = if (turns % 2 == 0) w else h
        out.height = if (turns % 2 == 0) h else w
        out.pixels = IntArray(w * h) { i ->
            val x = i % out.width
            val y = i / out.width
            when (turns) {
                1 -> mat.pixels[(h - 1 - x) * w + y]
                2 -> mat.pixels[(h - 1 - y) * w + (w - 1 - x)]
                3 -> mat.pixels[x * w + (w - 1 - y)]
                else -> mat.pixels[y * w + x]
            }
        }
        return out
    }

    /** A black-and-white copy of [mat]: pixels brighter than its mean brightness turn white, the others black. */
    fun threshold(mat: Mat): Mat {
        fun luma(p: Int) = (((p shr 16) and 0xFF) * 299 + ((p shr 8) and 0xFF) * 587 + (p and 0xFF) * 114) / 1000
        val mean = if (mat.pixels.isEmpty()) 0 else mat.pixels.sumOf { luma(it).toLong() } / mat.pixels.size
        return Mat().also { out ->
            out.width = mat.width
            out.height = mat.height
            out.pixels = IntArray(mat.pixels.size) { if (luma(mat.pixels[it]) > mean) -0x1 else -0x1000000 }
        }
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

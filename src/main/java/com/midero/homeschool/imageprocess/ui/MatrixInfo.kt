/*
 * Copies the matrix's nine values once when created and reads translation and scale from that
 * copy, so later changes to the matrix don't show.
 */
package com.midero.homeschool.imageprocess.ui

import android.graphics.Matrix

/** The translation and scale of a matrix. */
class MatrixInfo private constructor(private val values: FloatArray) {
    fun offsetX() = values[Matrix.MTRANS_X]
    fun offsetY() = values[Matrix.MTRANS_Y]
    fun scaleX() = values[Matrix.MSCALE_X]
    fun scaleY() = values[Matrix.MSCALE_Y]

    companion object {
        fun of(matrix: Matrix) = MatrixInfo(FloatArray(9).also { matrix.getValues(it) })
    }
}

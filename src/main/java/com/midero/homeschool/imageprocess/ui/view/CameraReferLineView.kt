/*
 * A camera overlay layout that draws a faint 3x3 guide grid, a translucent band with curved
 * corners along the bottom, and a hint label whose placement follows the device angle. The
 * companion path builders are also used by BlackBoardDrawable. setBottomBoardHeight needs the
 * view's measured size and fits the grid to the area above the band. setRotation places the label
 * using the stored boardHeight, so it belongs after setBottomBoardHeight. draw paints grid, board
 * and label first, and super.draw then paints the child views over them.
 */
package com.midero.homeschool.imageprocess.ui.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import android.widget.RelativeLayout
import com.midero.homeschool.R
import com.midero.toolkit.util.dpToPxFloat
import com.midero.toolkit.util.sp2px

class CameraReferLineView @JvmOverloads constructor(
    val ctx: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : RelativeLayout(ctx, attrs, defStyleAttr) {
    companion object {
        /**
         * Traced with width 1000, height 2000, boardHeight 100, radius 20: starts at (0,1880),
         * curves to (0,1900) then (20,1900), runs to (980,1900), curves back up to (1000,1880),
         * then down to (1000,2000), across to (0,2000) and up. The band's top edge sits
         * boardHeight above the bottom, with corners flaring radius higher.
         */
        fun createTopBoardPath(
            width: Float,
            height: Float,
            boardHeight: Float,
            radius: Float,
        ): Path {
            val sX = 0f
            val sY = height - boardHeight - radius
            val cX = 0f
            val cY = sY + radius
            val eX = sX + radius
            val eY = cY
            val mX = width - sX - radius
            val mY = cY
            val crX = width
            val crY = sY

            val path = Path().apply {
                reset()
                moveTo(sX, sY)
                quadTo(cX, cY, eX, eY)
                lineTo(mX, mY);
                quadTo(crX, cY, crX, crY)
                lineTo(sX + width, height)
                lineTo(sX, height)
                lineTo(sX, sY)
                close()
            }
            return path
        }

        /**
         * Traced with width 1000, height 2000, boardHeight 100, radius 20: starts at (880,2000),
         * curves to (900,1980), runs up to (900,20), curves to (880,0), then out to (1000,0), down
         * the right edge and back. The result is a vertical band boardHeight wide along the right
         * edge, with corners flaring radius to the left.
         */
        fun createBottomBoardPath(
            width: Float,
            height: Float,
            boardHeight: Float,
            radius: Float,
        ): Path {
            val sX = width - boardHeight - radius
            val sY = height
            val cX = sX + radius
            val cY = height
            val eX = cX
            val eY = height - radius
            val mX = cX
            val mY = radius
            val crX = cX
            val crY = 0f
            val path = Path().apply {
                reset()
                moveTo(sX, sY)
                quadTo(cX, cY, eX, eY)
                lineTo(mX, mY);
                quadTo(crX, crY, sX, sY - height)
                lineTo(width, sY - height)
                lineTo(width, sY)
                lineTo(sX, sY)
                close()
            }
            return path
        }
    }

    /**
     * Kept so setRotation can centre the label in the area above the band.
     */
    var boardHeight = 0f
    val referPath = Path()
    val boardPath = Path()
    val textPaint = Paint()
    val boardPaint = Paint()
    val borderPaint = Paint()
    val hintStr = "保持题目与参考线平行"
    val radius: Float by lazy { dpToPxFloat(ctx, 15f) }
    val txtRectF = RectF()
    val textPath = Path()
    var txtHeight: Float = 0f
    var txtWidth: Float = 0f
    val hintTextBgColor: Int by lazy { ctx.resources.getColor(R.color.colorAccent) }
    val hintTextColor: Int by lazy { ctx.resources.getColor(R.color.font_color_primary) }
    /**
     * Background is a rounded rect with 4dp corners. The text follows textPath, shifted a quarter
     * of its height below the path.
     */
    private fun drawHintText(canvas: Canvas) {
        val margin = dpToPxFloat(ctx, 4f)
        textPaint.color = hintTextBgColor
        canvas.drawRoundRect(txtRectF, margin, margin, textPaint)
        textPaint.color = hintTextColor
        canvas.drawTextOnPath(hintStr, textPath, 0f, txtHeight / 4f, textPaint)
    }

    init {
        // A ViewGroup skips its own drawing unless this is cleared, and without it the grid and
        // board would not appear.
        setWillNotDraw(false)
        textPaint.apply {
            isAntiAlias = true
            color = Color.WHITE
            textSize = sp2px(ctx, 13f)
            val fontMetrics = fontMetrics
            // The hint and text size never change, so its size is measured once here.
            txtHeight = fontMetrics.bottom - fontMetrics.top
            txtWidth = measureText(hintStr)
        }
        boardPaint.apply {
            isAntiAlias = true
            color = Color.BLACK
            // 210 matches the alpha of BlackBoardDrawable.boardColor.
            alpha = 210
            style = Paint.Style.FILL
        }
        borderPaint.apply {
            isAntiAlias = true
            strokeWidth = dpToPxFloat(ctx, 2f)
            strokeJoin = Paint.Join.ROUND
            style = Paint.Style.STROKE
            color = Color.WHITE
            // Faint 2dp white lines for the grid.
            alpha = 50
        }
    }

    /**
     * Two vertical lines at thirds of the width and two horizontal lines at thirds of the height.
     * With height 2000 minus a 100 board, the horizontal lines fall at about 633.3 and 1266.7.
     */
    private fun buildReferPath(width: Float, height: Float) {
        val hStep = width / 3f
        val vStep = height / 3f
        referPath.reset()
        referPath.moveTo(hStep, 0f)
        referPath.lineTo(hStep, height)

        referPath.moveTo(hStep * 2, 0f)
        referPath.lineTo(hStep * 2, height)

        referPath.moveTo(0f, vStep)
        referPath.lineTo(width, vStep)

        referPath.moveTo(0f, vStep * 2)
        referPath.lineTo(width, vStep * 2)
        referPath.close()
    }

    override fun draw(canvas: Canvas) {
        val width = canvas.width.toFloat()
        val height = canvas.height.toFloat()
        // Built from the canvas size only when nothing has built it yet, such as
        // setBottomBoardHeight.
        if (referPath.isEmpty) {
            buildReferPath(width, height)
        }
        canvas.drawPath(referPath, borderPaint)
        canvas.drawPath(boardPath, boardPaint)
        drawHintText(canvas)
        super.draw(canvas)
    }

    fun setBottomBoardHeight(boardHeight: Float) {
        this.boardHeight = boardHeight
        // Uses the view's own width and height, so before layout both are 0 and the grid and board
        // collapse to nothing.
        buildReferPath(width.toFloat(), height - boardHeight)
        boardPath.reset()
        boardPath.run {
            set(
                createTopBoardPath(
                    width.toFloat(),
                    height.toFloat(),
                    boardHeight,
                    radius
                )
            )
        }
        invalidate()
    }

    /**
     * Takes an Int, so it is a separate overload from View.setRotation(Float) and does not rotate
     * the view. Angles other than 0, 90 and 270 leave the label where it was.
     */
    fun setRotation(angle: Int) {
        val width = width.toFloat()
        val height = height.toFloat()
        val margin = dpToPxFloat(ctx,4f)
        when (angle) {
            0 -> {
                // Angle 0: the label is centred horizontally, and its path runs 10dp above the
                // tips of the board's corners. The rect is centred vertically on that line.
                val y0 = height - boardHeight - radius - dpToPxFloat(ctx, 10f)
                val x0 = (width / 2f - txtWidth / 2f)
                val cY = y0 - (txtHeight / 2f)
                txtRectF.left = x0 - margin
                txtRectF.top = cY - margin
                txtRectF.right = x0 + txtWidth + margin
                txtRectF.bottom = cY + txtHeight + margin

                textPath.reset()
                textPath.moveTo(x0, y0)
                textPath.lineTo(x0 + txtWidth, y0)
                textPath.close()
            }
            90 -> {
                // Angle 90: a vertical strip ending 10dp from the right edge, centred in the
                // height above the band. The path runs bottom to top, so the text reads upward.
                val x0 = (width - dpToPxFloat(ctx,10f))
                txtRectF.left = x0 - txtHeight - margin*2
                txtRectF.right = txtRectF.left + txtHeight + margin*2
                val y0 = (height - boardHeight) / 2f
                txtRectF.top = y0 - txtWidth / 2f - margin
                txtRectF.bottom = y0 + txtWidth / 2f + margin
                textPath.reset()
                textPath.moveTo(txtRectF.left+margin + txtHeight/2f, txtRectF.bottom - margin)
                textPath.lineTo(txtRectF.left+margin+ txtHeight/2f, txtRectF.top + margin)
                textPath.close()
            }
            270 -> {
                // Angle 270: the same strip 10dp from the left edge, with the path running top to
                // bottom so the text reads downward.
                val x0 = dpToPxFloat(ctx, 10f)
                txtRectF.left = x0
                txtRectF.right = x0  + txtHeight + margin*2
                val y1 = (height - boardHeight) / 2f
                txtRectF.top = y1 - txtWidth / 2f - margin
                txtRectF.bottom = y1 + txtWidth / 2f + margin
                textPath.reset()
                textPath.moveTo(txtRectF.left+margin + txtHeight/2f, txtRectF.top + margin)
                textPath.lineTo(txtRectF.left+margin+ txtHeight/2f, txtRectF.top + margin + txtWidth)
                textPath.close()
            }
        }
        invalidate()
    }
}

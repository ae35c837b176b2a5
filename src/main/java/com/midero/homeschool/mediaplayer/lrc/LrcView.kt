/*
 * Draws lyric lines as centred text with rows of twice the text size, placing the line at index on
 * the vertical centre and the others above and below it. setLrcList replaces the lines and resets
 * the highlight to the first line. setIndex then moves it, and each change calls invalidate so
 * that onDraw repaints.
 */
package com.midero.homeschool.mediaplayer.lrc

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import k5.LrcData

/** Shows the lyric lines with the current one highlighted and kept in the middle of the view. */
class LrcView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    View(context, attrs, defStyleAttr) {
    private var lines: List<LrcData.Line> = emptyList()
    private var index = 0
    private var highlightColor = Color.RED
    private var normalColor = Color.BLACK
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textAlign = Paint.Align.CENTER
        textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16f, resources.displayMetrics)
    }
    /**
     * With the 16sp text size set above, each row is 32sp high.
     */
    private val lineHeight: Float
        get() = paint.textSize * 2f

    fun setTextColor(highlight: Int, normal: Int) {
        highlightColor = highlight
        normalColor = normal
        invalidate()
    }

    fun setLrcList(data: LrcData?) {
        lines = data?.lines() ?: emptyList()
        index = 0
        invalidate()
    }

    /** Moves the highlight to the given line; an index outside the list is ignored. */
    fun setIndex(index: Int) {
        if (index < 0 || index >= lines.size || index == this.index) return
        this.index = index
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (lines.isEmpty()) return
        val x = width / 2f
        val centerY = height / 2f
        for (i in lines.indices) {
            val y = centerY + (i - index) * lineHeight
            // Lines more than one row outside the view are skipped; rows partly inside are still
            // drawn and clipped.
            if (y < -lineHeight || y > height + lineHeight) continue
            paint.color = if (i == index) highlightColor else normalColor
            canvas.drawText(lines[i].text(), x, y, paint)
        }
    }
}

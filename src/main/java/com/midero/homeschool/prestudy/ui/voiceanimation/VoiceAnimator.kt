/*
 * setValue stores the clamped level and invalidates the view, and onDraw repaints all five bars
 * from that level.
 */
package com.midero.homeschool.prestudy.ui.voiceanimation

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

/** Voice bars beside the record button: [setValue] (1..5) sets how many of the five bars light up. */
class VoiceAnimator @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    enum class AnimationMode { ANIMATION }

    private var mode = AnimationMode.ANIMATION
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    /** The level shown, 0..5. */
    var level = 0f
        private set

    fun setAnimationMode(mode: AnimationMode) {
        this.mode = mode
    }

    fun setValue(value: Float) {
        // Out-of-range values are clamped: 7 shows as 5 and -1 as 0.
        level = value.coerceIn(0f, 5f)
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        // Five bars and four equal gaps take nine bar widths, so bar i starts at 2i widths.
        val barWidth = width / 9f
        for (i in 0 until 5) {
            // Bar i is lit when i < level, so level 2.5 lights bars 0, 1 and 2.
            paint.color = if (i < level) Color.parseColor("#F49F45") else Color.parseColor("#E0E0E0")
            val barHeight = height * (i + 1) / 5f
            canvas.drawRect(i * barWidth * 2, height - barHeight, i * barWidth * 2 + barWidth, height.toFloat(), paint)
        }
    }
}

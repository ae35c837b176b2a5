/*
 * Text view whose nested span colours part of its text as a link with no underline and forwards
 * taps on that text to a click listener.
 */
package com.midero.homeschool.view

import android.content.Context
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.util.AttributeSet
import android.view.View
import androidx.appcompat.widget.AppCompatTextView

class AdmireTextView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : AppCompatTextView(context, attrs) {

    /** A link in [color], without underline, that hands the tap to [listener]. */
    class ColorClickableSpan(private val color: Int, private val listener: View.OnClickListener) : ClickableSpan() {
        override fun onClick(widget: View) = listener.onClick(widget)

        /**
         * Does not call super, so this colour and the removed underline replace the link styling
         * ClickableSpan would apply.
         */
        override fun updateDrawState(ds: TextPaint) {
            ds.color = color
            ds.isUnderlineText = false
        }
    }
}

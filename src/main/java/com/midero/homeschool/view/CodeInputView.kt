/*
 * Shows a row of square outlined boxes under an invisible number field that covers the whole view
 * and receives the typing. Each text change puts one dot in a box per entered digit, blanks the
 * rest, and hands the full text plus the box count to the listener, whether or not every box is
 * filled. setText goes through the same path, and requestFocusInput brings up the keyboard for the
 * hidden field.
 */
package com.midero.homeschool.view

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

/**
 * A row of digit boxes (4 by default) over one hidden number field. Every change reports the
 * entered digits and the box count to the listener.
 */
class CodeInputView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs) {

    interface InputCompleteListener {
        /**
         * str holds the digits typed so far and may be shorter than inputResult, the box count;
         * comparing the two tells whether the code is complete.
         */
        fun onInputComplete(str: StringBuilder, inputResult: Int)
    }

    private val count = 4
    private val boxes = ArrayList<TextView>()
    private val input = EditText(context)
    private var listener: InputCompleteListener? = null

    init {
        val row = LinearLayout(context)
        row.orientation = LinearLayout.HORIZONTAL
        // Box side of 48 dp and gap of 12 dp in pixels; at density 2.0 that is 96 px and 24 px.
        val size = (48 * resources.displayMetrics.density).toInt()
        val gap = (12 * resources.displayMetrics.density).toInt()
        for (i in 0 until count) {
            val box = TextView(context)
            box.gravity = Gravity.CENTER
            box.textSize = 22f
            box.setTextColor(Color.parseColor("#333333"))
            box.background = GradientDrawable().apply {
                // Stroke of one dp but never under one pixel, so density 0.75, which truncates to
                // 0, still draws a 1 px border.
                setStroke((resources.displayMetrics.density).toInt().coerceAtLeast(1), Color.parseColor("#CCCCCC"))
                cornerRadius = 6 * resources.displayMetrics.density
            }
            val lp = LinearLayout.LayoutParams(size, size)
            // Only boxes after the first get a gap, so the row has no leading margin.
            if (i > 0) lp.leftMargin = gap
            row.addView(box, lp)
            boxes.add(box)
        }
        addView(row, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        input.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
        // Caps the text at the box count, so the fill loop never meets more digits than boxes.
        input.filters = arrayOf(InputFilter.LengthFilter(count))
        // Transparent yet laid over the boxes, so taps on them reach the field while the typed
        // digits stay hidden behind the dots.
        input.alpha = 0f
        input.isCursorVisible = false
        input.background = null
        addView(input, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        input.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, c: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, c: Int) {}
            override fun afterTextChanged(s: Editable?) {
                val text = s?.toString() ?: ""
                for (i in 0 until count) {
                    // With 2 digits entered, boxes 0 and 1 show a dot and boxes 2 and 3 are empty.
                    boxes[i].text = if (i < text.length) "●" else ""
                }
                // A fresh builder on each change, so a listener that edits it leaves the field
                // untouched.
                listener?.onInputComplete(StringBuilder(text), count)
            }
        })
    }

    fun setInputListener(listener: InputCompleteListener?) {
        this.listener = listener
    }

    fun setText(text: String) {
        input.setText(text)
    }

    /** Focuses the field and opens the keyboard. */
    fun requestFocusInput() {
        input.requestFocus()
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
        imm?.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT)
    }
}

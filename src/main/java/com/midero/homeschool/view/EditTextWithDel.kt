/*
 * A text watcher and a focus listener both recompute whether the icon shows and set it as the end
 * drawable, keeping the other three drawables. A release within the icon's strip at the right edge
 * empties the field instead of passing the touch on.
 */
package com.midero.homeschool.view

import android.content.Context
import android.graphics.drawable.Drawable
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.EditText
import androidx.core.content.ContextCompat
import com.midero.homeschool.R

/** Text field with a delete icon at its end, shown while it has focus and text; a tap on it clears the text. */
class EditTextWithDel @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.editTextStyle
) : EditText(context, attrs, defStyleAttr) {
    /**
     * Bounds are set once here because setCompoundDrawables draws nothing without them.
     */
    private val deleteIcon: Drawable? = ContextCompat.getDrawable(context, R.mipmap.ic_edit_delete)?.apply {
        setBounds(0, 0, intrinsicWidth, intrinsicHeight)
    }

    init {
        addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                updateDeleteIcon()
            }
        })
        // A later setOnFocusChangeListener replaces this one, and the icon then stops following
        // focus.
        setOnFocusChangeListener { _, _ -> updateDeleteIcon() }
    }

    private fun updateDeleteIcon() {
        val show = hasFocus() && !text.isNullOrEmpty()
        val d = compoundDrawables
        setCompoundDrawables(d[0], d[1], if (show) deleteIcon else null, d[3])
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val icon = compoundDrawables[2]
        // The hit strip is the icon width in from the right padding, plus the padding: width 600,
        // padding 20, icon 40 means x from 540.
        if (icon != null && event.action == MotionEvent.ACTION_UP &&
            event.x >= width - paddingRight - icon.bounds.width()
        ) {
            setText("")
            return true
        }
        return super.onTouchEvent(event)
    }
}

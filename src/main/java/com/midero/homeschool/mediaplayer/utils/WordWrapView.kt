/*
 * Arranges children in rows like wrapped words. onMeasure and onLayout walk the children with the
 * same running x, y and row height, so the sizes found in the first pass match the positions set
 * in the second. Both loops must keep the same wrap rule, or children would land outside the
 * measured height. Rows start at 0,0, with no offset for padding or margins.
 */
package com.midero.homeschool.mediaplayer.utils

import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup

/** Lays its children out left to right, starting a new row where the next child does not fit. */
open class WordWrapView : ViewGroup {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle)

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        var x = 0
        var y = 0
        var rowHeight = 0
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            measureChild(child, widthMeasureSpec, heightMeasureSpec)
            // The x > 0 check stops a child wider than the row from opening an empty row first.
            // With width 100 and children 40, 40, 40, each 40 tall, the third child starts row two
            // at y 40.
            if (x > 0 && x + child.measuredWidth > width) {
                x = 0
                y += rowHeight
                rowHeight = 0
            }
            x += child.measuredWidth
            rowHeight = maxOf(rowHeight, child.measuredHeight)
        }
        // The height is the top of the last row plus that row's height, then fitted to the
        // parent's height spec.
        setMeasuredDimension(width, resolveSize(y + rowHeight, heightMeasureSpec))
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        var x = 0
        var y = 0
        var rowHeight = 0
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            // This uses the given bounds, not the measured width, and must wrap exactly as
            // onMeasure does.
            if (x > 0 && x + child.measuredWidth > r - l) {
                x = 0
                y += rowHeight
                rowHeight = 0
            }
            child.layout(x, y, x + child.measuredWidth, y + child.measuredHeight)
            x += child.measuredWidth
            rowHeight = maxOf(rowHeight, child.measuredHeight)
        }
    }
}

package com.midero.homeschool.view

import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

/** One-line text that scrolls sideways (marquee) while started. */
class MarqueeView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatTextView(context, attrs) {
    private var scrolling = false

    init {
        setSingleLine()
        ellipsize = TextUtils.TruncateAt.MARQUEE
        marqueeRepeatLimit = -1
    }

    fun setContent(content: String) {
        text = content
    }

    fun startScroll() {
        scrolling = true
        isSelected = true
    }

    fun stopScroll() {
        scrolling = false
        isSelected = false
    }

    fun isScrolling(): Boolean = scrolling
}

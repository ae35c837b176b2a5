package com.midero.homeschool.view

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.midero.homeschool.BaseActivity
import com.midero.homeschool.R

/**
 * A page's head bar: back button (the page's goBack), centred title, and a label at the end.
 */
class HeadBarView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {
    private val backView = ImageView(context)
    private val titleView = TextView(context)
    private val labelView = TextView(context)

    init {
        val barHeight = resources.getDimensionPixelSize(R.dimen.head_bar_height)
        minimumHeight = barHeight
        backView.setImageResource(R.mipmap.ic_head_back)
        backView.scaleType = ImageView.ScaleType.CENTER
        backView.setOnClickListener {
            val activity = context as? BaseActivity
            if (activity != null) activity.goBack() else (context as? android.app.Activity)?.finish()
        }
        addView(backView, LayoutParams(barHeight, barHeight, Gravity.START or Gravity.CENTER_VERTICAL))
        titleView.textSize = 18f
        titleView.setSingleLine()
        titleView.setTextColor(resources.getColor(R.color.head_bar_title))
        addView(titleView, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        labelView.textSize = 14f
        labelView.setTextColor(resources.getColor(R.color.head_bar_title))
        labelView.visibility = GONE
        addView(labelView, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.END or Gravity.CENTER_VERTICAL))
    }

    fun setTitle(title: String?) {
        titleView.text = title
    }

    fun getTitle(): String = titleView.text.toString()

    /** An empty label hides it. */
    fun setLabel(label: String?) {
        labelView.text = label
        labelView.visibility = if (label.isNullOrEmpty()) GONE else VISIBLE
    }

    fun setBackVisible(visible: Boolean) {
        backView.visibility = if (visible) VISIBLE else GONE
    }
}

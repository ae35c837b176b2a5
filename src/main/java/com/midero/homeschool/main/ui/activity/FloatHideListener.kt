/*
 * Finishes collapsing the floating player's close icon: when the animation ends, the icon's width
 * is fixed at 0 and the draggable player container goes back to wrapping its content, so neither
 * keeps the last animated pixel value.
 */
package com.midero.homeschool.main.ui.activity

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.view.ViewGroup
import android.widget.ImageView
import com.midero.homeschool.R
import com.midero.homeschool.main.ui.view.DragView

class FloatHideListener(private val params: ViewGroup.LayoutParams, private val activity: WebViewActivity, private val dragParams: ViewGroup.LayoutParams) : AnimatorListenerAdapter() {

    override fun onAnimationEnd(animation: Animator) {
        super.onAnimationEnd(animation)
        params.width = 0
        activity.findViewById<ImageView>(R.id.ivFloatClose).layoutParams = params
        activity.findViewById<ImageView>(R.id.ivFloatClose).requestLayout()
        // Switching back to WRAP_CONTENT drops the fixed width that the container's animator left
        // on it.
        dragParams.width = ViewGroup.LayoutParams.WRAP_CONTENT
        activity.findViewById<DragView>(R.id.dragPlay).layoutParams = dragParams
        activity.findViewById<DragView>(R.id.dragPlay).requestLayout()
    }
}

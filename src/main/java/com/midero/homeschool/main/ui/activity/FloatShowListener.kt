/*
 * Settles the floating player's close icon after it has been animated open: when the animation
 * ends, its width is set equal to its layout height, which squares the icon whatever the last
 * animated value was.
 */
package com.midero.homeschool.main.ui.activity

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.view.ViewGroup
import android.widget.ImageView
import com.midero.homeschool.R

class FloatShowListener(private val params: ViewGroup.LayoutParams, private val activity: WebViewActivity, private val show: Boolean, private val dragParams: ViewGroup.LayoutParams) : AnimatorListenerAdapter() {

    override fun onAnimationEnd(animation: Animator) {
        super.onAnimationEnd(animation)
        params.width = params.height
        activity.findViewById<ImageView>(R.id.ivFloatClose).layoutParams = params
        activity.findViewById<ImageView>(R.id.ivFloatClose).requestLayout()
    }

    override fun onAnimationStart(animation: Animator) {
        super.onAnimationStart(animation)
    }
}

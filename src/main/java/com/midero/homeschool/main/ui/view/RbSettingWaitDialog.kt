/*
 * Non-cancelable dialog holding a 120dp Lottie animation that loops from the moment the dialog is
 * shown. playFinishAnimation stops the loop and fades the view out over 300 ms. Dismissing the
 * dialog is left to the listener passed in.
 */
package com.midero.homeschool.main.ui.view

import android.animation.Animator
import android.app.Activity
import android.app.Dialog
import android.view.ViewGroup
import com.airbnb.lottie.LottieAnimationView
import com.airbnb.lottie.LottieDrawable
import com.midero.homeschool.R
import com.midero.toolkit.util.dpToPx

/** A wait dialog looping the LoadingHula animation; the finish animation fades it out, then the listener runs. */
class RbSettingWaitDialog private constructor(activity: Activity) : Dialog(activity, R.style.Theme_dialog) {
    private val animView = LottieAnimationView(activity)

    init {
        animView.setAnimation("AeAnimation/LoadingHula.json")
        animView.repeatCount = LottieDrawable.INFINITE
        setContentView(animView, ViewGroup.LayoutParams(dpToPx(activity, 120f), dpToPx(activity, 120f)))
        setCancelable(false)
        // Starting the animation in the show listener rather than in init means the loop runs only
        // once the dialog is visible.
        setOnShowListener { animView.playAnimation() }
    }

    fun playFinishAnimation(listener: Animator.AnimatorListener) {
        // Stops the loop on its current frame before the fade begins.
        animView.cancelAnimation()
        animView.animate().alpha(0f).setDuration(300).setListener(listener)
    }

    companion object {
        fun create(activity: Activity) = RbSettingWaitDialog(activity)
    }
}

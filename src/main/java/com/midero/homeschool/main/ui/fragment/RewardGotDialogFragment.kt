/*
 * Plays a reward animation in a transparent full-screen dialog. onViewCreated starts loading the
 * animation from an asset, and onAnimationLoaded attaches it and starts playback once the load
 * finishes. The dialog closes either when the animation ends or when the root view is tapped. Both
 * close paths call dismissListener before dismissing. show builds a fresh instance and attaches
 * the listener before the dialog appears.
 */
package com.midero.homeschool.main.ui.fragment

import android.animation.Animator
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.Window
import android.widget.FrameLayout
import androidx.fragment.app.DialogFragment
import com.airbnb.lottie.LottieAnimationView
import com.airbnb.lottie.LottieComposition
import com.airbnb.lottie.LottieCompositionFactory
import com.midero.homeschool.BaseActivity
import com.midero.homeschool.R

open class RewardGotDialogFragment : DialogFragment() {
    lateinit var rootView: View
    var dismissListener: DismissListener? = null

    /**
     * The dialog and its window exist by this point, so the transparent background and full-screen
     * size can be applied.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        dialog?.window?.setBackgroundDrawable(ColorDrawable(0x00ffffff))
        dialog?.window?.setLayout(MATCH_PARENT, MATCH_PARENT)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        rootView = LayoutInflater.from(activity).inflate(R.layout.fragment_reward, container, false)
        dialog?.let {
            it.requestWindowFeature(Window.FEATURE_NO_TITLE)
            it.setCanceledOnTouchOutside(true)
        }
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A tap anywhere on the root layout closes the dialog early.
        requireView().findViewById<FrameLayout>(R.id.flRoot).setOnClickListener(::onCloseClick)

        // The load finishes asynchronously, and the listener can fire after the dialog is already
        // gone, which is why onAnimationLoaded checks view first.
        LottieCompositionFactory.fromAsset(context, "AeAnimation/AniGetreward.json")
                .addListener(::onAnimationLoaded)
    }

    private fun onCloseClick(view: View) {
        // Playback is stopped before the listener runs and the dialog is dismissed.
        requireView().findViewById<LottieAnimationView>(R.id.animView)
                .cancelAnimation()
        dismissListener?.onDismiss()
        dismiss()
    }

    private fun onAnimationLoaded(composition: LottieComposition) {
        // The dialog may have been closed while the composition loaded.
        view ?: return
        // The composition must be set before playAnimation, or there is nothing to play.
        requireView().findViewById<LottieAnimationView>(R.id.animView)
                .setComposition(composition)

        requireView().findViewById<LottieAnimationView>(R.id.animView)
                .addAnimatorListener(object : Animator.AnimatorListener{
                    override fun onAnimationRepeat(animation: Animator) {
                    }

                    // Natural completion takes the same path as a tap: the listener is notified,
                    // then the dialog is dismissed.
                    override fun onAnimationEnd(animation: Animator) {
                        dismissListener?.onDismiss()
                        dismiss()
                    }

                    override fun onAnimationCancel(animation: Animator) {
                    }

                    override fun onAnimationStart(animation: Animator) {
                    }

                })

        // Playback starts only after the end listener is attached, so the end event cannot be
        // missed.
        requireView().findViewById<LottieAnimationView>(R.id.animView)
                .playAnimation()
    }

    /**
     * The caller is told when the dialog closes, whether by a tap or at the end of the animation.
     */
    interface DismissListener {
        fun onDismiss()
    }

    companion object {
        /**
         * The listener is set on the new instance before show, so it is already in place when the
         * load result arrives.
         */
        fun show(activity: BaseActivity, dismissListener: DismissListener? = null) {
            val fragment = RewardGotDialogFragment()
            fragment.dismissListener = dismissListener
            fragment.show(activity.supportFragmentManager, "")
        }
    }
}

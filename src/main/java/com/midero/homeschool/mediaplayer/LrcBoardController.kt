package com.midero.homeschool.mediaplayer

import android.animation.Animator
import android.animation.ValueAnimator
import android.content.Context
import android.text.TextUtils
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.RelativeLayout
import android.widget.TextView
import com.midero.homeschool.R
import com.midero.homeschool.mediaplayer.lrc.LrcParse
import com.midero.homeschool.mediaplayer.lrc.LrcView
import k5.LrcData
import com.midero.toolkit.util.dpToPx

class LrcBoardController(view: View) {
    private val boardView: View = view
    private val lrcView: LrcView
    private val titleView: TextView
    private var lrcData: LrcData? = null
    private var hiddenTopMargin: Int = 0
    private val context: Context = view.context
    /**
     * Volatile so a read through isShowing from another thread sees the latest value written by
     * show or hide.
     */
    @Volatile
    private var showing: Boolean = false

    init {
        // Consume touches so they do not reach the views below the board
        view.setOnTouchListener { _, _ -> true }
        lrcView = view.findViewById(R.id.lrc_list_view)
        titleView = view.findViewById(R.id.lrc_content_title_view)

        lrcView.setTextColor(
            context.resources.getColor(R.color.colorAccent),
            context.resources.getColor(R.color.black)
        )
        view.findViewById<View>(R.id.nav_lrc_close)
            .setOnClickListener(this@LrcBoardController::onCloseClick)
    }

    private var closeListener: CloseListener? = null

    fun setOnCloseListener(listener: CloseListener) {
        this.closeListener = listener
    }

    fun setTitle(t: String) {
        titleView.text = t
    }

    fun setLrc(lrc: String) {
        // Empty text clears the displayed list and returns before any parsing.
        if (TextUtils.isEmpty(lrc)) {
            lrcView.setLrcList(null)
            lrcData = null // the previous track's lines must not drive updateProgress
            return
        }
        val data = LrcParse(lrc).parse()
        lrcView.setLrcList(data)
        lrcData = data
    }

    /**
     * Must run after the board has been measured, since before that measuredHeight is 0. The
     * board's parent must be a RelativeLayout or the cast fails.
     */
    fun initTopMargin() {
        hiddenTopMargin = boardView.measuredHeight
        val layout = boardView.layoutParams as RelativeLayout.LayoutParams
        layout.topMargin = hiddenTopMargin
        boardView.layoutParams = layout
    }

    fun isShowing(): Boolean {
        return showing
    }

    /**
     * show and hide animate between the same two margins, 12dp and the measured height, in
     * opposite directions.
     */
    fun show() {
        this@LrcBoardController.showing = true
        animateTopMargin(hiddenTopMargin, dpToPx(context, 12f))
    }

    fun hide() {
        this@LrcBoardController.showing = false
        animateTopMargin(dpToPx(context, 12f), hiddenTopMargin)
    }

    fun updateProgress(position:Long) {
        lrcView.setIndex(findLrcIndex(position))
    }

    /**
     * Animates the top margin from start to end over 300 ms.
     */
    private fun animateTopMargin(start: Int, end: Int) {
        val animator = ValueAnimator.ofInt(start, end)
        animator.addUpdateListener(ValueAnimator.AnimatorUpdateListener(this@LrcBoardController::updateTopMargin))
        animator.addListener(AnimationListener())
        animator.duration = 300
        animator.interpolator = AccelerateDecelerateInterpolator()
        animator.start()
    }

    // Index of the lyric line whose time range contains the given position
    private fun findLrcIndex(position: Long): Int {
        // Returns 0 with no data, no lines or an empty list. Example: with line times 0, 5000 and
        // 9000 ms, position 5000 or 6000 gives 1, position 10000 gives 2, and a position before the
        // first time gives 0.
        val data = lrcData ?: return 0
        var index = 0
        val lines = data.lines() ?: return 0
        val lastIndex = lines.size - 1
        for (i in lines.indices) {
            if (i < lines.size - 1) {
                if (position < lines[i].time() && i == 0) {
                    index = i
                }
                if (position >= lines[i].time() && position < lines[i + 1].time()) {
                    index = i
                }
            }
            if (i == lastIndex && position >= lines[i].time()) {
                index = i
            }
        }

        return index
    }



    private fun onCloseClick(v: View) {
        closeListener?.close()
    }

    private fun updateTopMargin(animation: ValueAnimator) {
        val margin = animation.animatedValue as Int
        val layout = boardView.layoutParams as RelativeLayout.LayoutParams
        layout.topMargin = margin
        // Reassigning the params requests a layout, so each animation frame takes effect.
        boardView.layoutParams = layout
    }

    private class AnimationListener : Animator.AnimatorListener {
        override fun onAnimationStart(animation: Animator) {}

        override fun onAnimationEnd(animation: Animator) {}

        override fun onAnimationCancel(animation: Animator) {}

        override fun onAnimationRepeat(animation: Animator) {}
    }

    interface CloseListener {
        fun close()
    }
}

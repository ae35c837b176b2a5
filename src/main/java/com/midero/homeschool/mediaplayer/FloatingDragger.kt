/*
 * Wraps a host view in a frame that also holds a draggable mini-player bar, and keeps that bar in
 * sync with a media session. FloatingDragger builds the FloatingDraggedView in its constructor and
 * registers as an observer of a PositionObservable that all instances share. The inner view drags
 * the bar with ViewDragHelper, keeps it inside the frame and snaps it to an edge on release. The
 * mCb callback receives metadata and playback state, stores them in the App and passes them to the
 * view, which then updates the title, cover, play icon and close button. setSessionToken has to
 * run before mCb gets events or the transport controls work, and the play button calls it again on
 * every click.
 */
package com.midero.homeschool.mediaplayer

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.RemoteException
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.AnimationUtils
import android.view.animation.LinearInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import com.midero.homeschool.App
import com.midero.homeschool.BaseActivity
import com.midero.homeschool.R
import com.midero.homeschool.mediaplayer.activity.PlayMainActivity
import com.midero.homeschool.mediaplayer.bean.canPlay
import com.midero.homeschool.view.AdmireImageView
import com.midero.homeschool.view.MarqueeView
import com.midero.mediaplayer.MediaNotificationManager
import com.midero.mediaplayer.model.AudioInfo
import com.midero.mediaplayer.playback.PlaybackManager
import com.midero.toolkit.util.ClickBinder
import com.midero.toolkit.util.GsonHelper
import java.util.Observable
import java.util.Observer
import androidx.customview.widget.ViewDragHelper

/**
 * Adds the host view and the inflated float layout to one FloatingDraggedView and observes the
 * shared PositionObservable. The Context passed in has to be a BaseActivity for the later casts to
 * work.
 */
class FloatingDragger(context: Context, view: View) : Observer {
    /**
     * Set once in init. Every later access goes through safe calls.
     */
    private var floatingView: FloatingDraggedView? = null

    val floatingDraggedView: FloatingDraggedView?
        get() = this.floatingView
    /**
     * The same instance for every FloatingDragger. It is added as an observer in init and removed
     * in onDetachedFromWindow.
     */
    private val positionObservable: PositionObservable = PositionObservable.getOrCreate()
    /**
     * Null until setSessionToken runs. The close button's click handler sets it back to null.
     */
    private var mediaController: MediaControllerCompat? = null

    /**
     * Moves the App's play queue on custom extras and passes metadata and state changes to the
     * floating view.
     */
    private val mCb = object : MediaControllerCompat.Callback() {
        override fun onExtrasChanged(extras: Bundle?) {
            super.onExtrasChanged(extras)
            if (extras == null) {
                return
            }
            // Throws ClassCastException if the constructor's context is not a BaseActivity.
            val app = (context as BaseActivity).application as App
            // Only the first matching key is acted on. Extras holding both COMPLETION and
            // SKIP_TO_PREVIOUS move the queue forward by one, not back. Completion and
            // skip-to-next both step the queue by +1 and then play the new current item.
            if (extras.containsKey("COMPLETION")) {
                app.playQueueManager.skipQueuePosition(1)
                playFromMetadata(app.playQueueManager.getCurrentMusic())
            } else if (extras.containsKey("SKIP_TO_NEXT")) {
                app.playQueueManager.skipQueuePosition(1)
                playFromMetadata(app.playQueueManager.getCurrentMusic())
            } else if (extras.containsKey("SKIP_TO_PREVIOUS")) {
                app.playQueueManager.skipQueuePosition(-1)
                playFromMetadata(app.playQueueManager.getCurrentMusic())
            }
        }

        override fun onMetadataChanged(metadata: MediaMetadataCompat?) {
            // The metadata is saved before the view is updated, so a later restoreFloatState shows
            // the same metadata.
            floatingDraggedView?.saveMetadata(metadata)
            floatingDraggedView?.updateMetadata(metadata)
            getPositionObservable().markChanged()
        }

        override fun onPlaybackStateChanged(state: PlaybackStateCompat?) {
            // A null state throws a NullPointerException here, before anything is saved.
            state!!
            floatingDraggedView?.savePlaybackState(state)
            floatingDraggedView?.updatePlaybackState(state)
            getPositionObservable().markChanged()
        }

        override fun onSessionDestroyed() {
            super.onSessionDestroyed()
            // Removes only this callback. The mediaController field keeps its reference.
            mediaController?.unregisterCallback(this)
        }
    }

    init {
        // Inflated with no parent, so its size comes from the params given to addView below.
        val floatLayout = LayoutInflater.from(context).inflate(R.layout.media_floating_layout, null)
        floatingView = FloatingDraggedView(context)
        // The host view goes in as child 0 and the float layout as child 1. hideCloseView,
        // showCloseView and isCloseViewVisible all read getChildAt(1), so they act on this whole
        // float layout.
        floatingView?.addView(view, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        floatingView?.addView(floatLayout, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        // update only runs when the observable notifies its observers. markChanged alone does not
        // call it.
        positionObservable.addObserver(this)
    }

    /**
     * Reads the JSON stored under METADATA_KEY_AUDIO_INFO as an AudioInfo. If no AudioInfo comes
     * back (for example null metadata), the item counts as playable. Otherwise the result is the
     * negation of canPlay.
     */
    fun isUnplayable(metadataCompat: MediaMetadataCompat?): Boolean {
        val info = GsonHelper.fromJson(AudioInfo::class.java, metadataCompat?.getString(PlaybackManager.METADATA_KEY_AUDIO_INFO))
        return if (info == null) {
            false
        } else {
            !info.canPlay()
        }
    }

    private class ViewWrapper(mTarget: View)

    /**
     * Rounds half up. Example: 200dp at density 3.0 gives 600.5, which becomes 600. 1.5dp at
     * density 1.5 gives 2.75, which truncates to 2.
     */
    fun dpToPx(context: Context, dp: Float): Int {
        val density = context.resources.displayMetrics.density
        val px = dp * density
        return (px + 0.5f).toInt()
    }

    /**
     * The condition comes down to closeView != null. An existing child 1 is set to GONE, and
     * nothing happens if the frame has fewer children.
     */
    fun hideCloseView() {
        val closeView = this.floatingView?.getChildAt(1)
        if ((closeView == null || closeView.visibility != View.GONE) && closeView != null) {
            closeView.visibility = View.GONE
        }

    }

    val view: View?
        get() = this.floatingView

    /**
     * False when child 1 is missing, INVISIBLE or GONE.
     */
    fun isCloseViewVisible(): Boolean {
        val closeView = this.floatingView?.getChildAt(1)
        return closeView?.visibility == View.VISIBLE
    }

    /**
     * An already visible child 1 returns early. Otherwise lastState is reset to 0 before the
     * restore, so updatePlaybackState does not skip the saved state as a duplicate. The one
     * exception is a saved state that itself equals 0.
     */
    fun showCloseView() {
        val closeView = this.floatingView?.getChildAt(1)
        if (closeView != null && closeView.visibility == View.VISIBLE) {
            return
        }
        closeView?.visibility = View.VISIBLE

        this.floatingView?.lastState = 0
        this.floatingView?.restoreFloatState()

    }

    fun unregisterCallback() {
        this.mediaController?.unregisterCallback(mCb)
    }

    /**
     * The whole metadata object rides along in the bundle under MEDIA_INFO. Null metadata sends a
     * null URI.
     */
    private fun playFromMetadata(metadata: MediaMetadataCompat?) {
        val uri = metadata?.description?.mediaUri
        val bundle = Bundle()
        bundle.putParcelable("MEDIA_INFO", metadata)
        this.mediaController?.transportControls?.playFromUri(uri, bundle)
    }

    /**
     * A null token throws here. The old controller's callback is removed first, so events from a
     * replaced session no longer reach mCb. The new controller is then bound to the Activity, and
     * the view is seeded with its current metadata.
     */
    fun setSessionToken(token: MediaSessionCompat.Token?) {
        token!!

        try {
            this.mediaController?.unregisterCallback(mCb)

            this.mediaController = null
            // view is floatingView, so this is the constructor context. The cast on the next line
            // needs it to be an Activity.
            this.mediaController = MediaControllerCompat(this.view?.context, token)
            MediaControllerCompat.setMediaController(this.view?.context as Activity, this.mediaController)

            this.mediaController?.registerCallback(mCb)

            // Seeds the bar right away, because registering the callback does not replay the
            // current metadata into updateMetadata here.
            this.floatingView?.updateMetadata(this.mediaController?.metadata)
        } catch (e: RemoteException) {
            e.printStackTrace()
        }

    }

    fun getPositionObservable(): PositionObservable {
        return this.positionObservable
    }

    /**
     * Lays the bar out again at the saved position, then reapplies the saved metadata and state.
     */
    override fun update(o: Observable, arg: Any) {
        if (this.floatingView != null) {
            this.floatingView?.layoutFloat()
            this.floatingView?.restoreFloatState()
        }

    }

    /**
     * A FrameLayout with the host view below and the float bar above. All touches go to the
     * ViewDragHelper, which only captures the bar.
     */
    inner class FloatingDraggedView(context: Context) : FrameLayout(context) {
        /**
         * These lateinit views are bound in onAttachedToWindow. Reading one before attach throws,
         * which is why hasMediaFloatView is checked at the top of each update method.
         */
        lateinit var llMediaFloat: LinearLayout
        lateinit var ivPlayOrPause: ImageView
        lateinit var tvTitle: MarqueeView
        lateinit var ivClose: ImageView
        lateinit var ivCover: AdmireImageView
        lateinit var dragHelper: ViewDragHelper

        /**
         * Chooses between pause and play when the play button is clicked. It is set from the
         * playback state.
         */
        private var playing = false
        /**
         * Set when showing the close button slid the bar left. Hiding the button only slides the
         * bar back while this is true, and updateMetadata clears it.
         */
        private var smooth = false
        /**
         * The metadata last applied. It is used to skip repeats, to fill the title and to get the
         * media ID for clicks.
         */
        var nowMetadata: MediaMetadataCompat? = null
        /**
         * The playback state last applied. It starts at 0 and stops repeats of the same state from
         * being applied again.
         */
        var lastState = 0

        init {
            initDragHelper()
        }

        fun isPlaying(): Boolean {
            return this.playing
        }
        fun setPlay(playing: Boolean) {
            this.playing = playing
        }
        /**
         * Moves the settling view one step per frame and keeps invalidating until
         * smoothSlideViewTo has finished.
         */
        override fun computeScroll() {
            if (this.dragHelper.continueSettling(true)) {
                this.invalidate()
            }

        }
        fun isSmooth(): Boolean {
            return this.smooth
        }

        fun setSmooth(smooth: Boolean) {
            this.smooth = smooth
        }

        fun hasMediaFloatView(): Boolean {
            // True once onAttachedToWindow has bound the bar.
            return ::llMediaFloat.isInitialized
        }

        fun initDragHelper() {
            this.dragHelper = ViewDragHelper.create(this, 1.0F, object : ViewDragHelper.Callback() {
                override fun tryCaptureView(child: View, pointerId: Int): Boolean {
                    // Only the float bar can be captured. Drags that start on the host view are
                    // ignored.
                    return child == llMediaFloat
                }

                // Keeps the bar fully inside the frame. Example: frame width 1080, bar width 300.
                // The allowed left range is 0 to 780, so 900 becomes 780 and -20 becomes 0.
                override fun clampViewPositionHorizontal(child: View, left: Int, dx: Int): Int {
                    var left = left
                    if (left > this@FloatingDraggedView.width - child.measuredWidth) {
                        left = this@FloatingDraggedView.width - child.measuredWidth
                    } else if (left < 0) {
                        left = 0
                    }

                    return left
                }

                // The same clamp on the vertical axis. Frame height 1920 with a bar 120 tall
                // allows a top between 0 and 1800.
                override fun clampViewPositionVertical(child: View, top: Int, dy: Int): Int {
                    var top = top
                    if (top > this@FloatingDraggedView.height - child.measuredHeight) {
                        top = this@FloatingDraggedView.height - child.measuredHeight
                    } else if (top < 0) {
                        top = 0
                    }

                    return top
                }

                // The horizontal range is the frame's width minus the float's width. The vertical
                // one does the same for height.
                override fun getViewHorizontalDragRange(child: View): Int {
                    // ViewDragHelper treats a child with zero range on both axes as not draggable
                    // when it checks touch slop. A positive range lets it capture the bar even
                    // when the bar's clickable children take the touch.
                    return this@FloatingDraggedView.measuredWidth - child.measuredWidth
                }

                override fun getViewVerticalDragRange(child: View): Int {
                    return this@FloatingDraggedView.measuredHeight - child.measuredHeight
                }

                override fun onViewDragStateChanged(state: Int) {
                    super.onViewDragStateChanged(state)
                    // Marks the shared observable as changed once the release starts the settle
                    // animation.
                    if (state == ViewDragHelper.STATE_SETTLING) {
                        getPositionObservable().markChanged()
                    }

                }

                override fun onViewPositionChanged(changedView: View, left: Int, top: Int, dx: Int, dy: Int) {
                    super.onViewPositionChanged(changedView, left, top, dx, dy)
                    // Runs on every move, settle frames included, so the App always holds the last
                    // position.
                    this@FloatingDraggedView.saveFloatPosition()
                }

                // Snaps the released float to the nearest side or to the top/bottom edge
                override fun onViewReleased(releasedChild: View, xvel: Float, yvel: Float) {
                    // Example: frame 1080x1920, bar 300x120. The left half is x < 390. Inside it,
                    // x < 100 snaps left, y < 360 snaps to the top, y > 1560 snaps to y 1800, and
                    // anything else snaps left. x > 680 snaps right to 780. Between 390 and 680,
                    // the same top and bottom tests apply, and anything else snaps right. So x
                    // 500, y 1000 lands at 780, 1000.
                    if (releasedChild == this@FloatingDraggedView.llMediaFloat) {
                        val x = this@FloatingDraggedView.llMediaFloat.x
                        val y = this@FloatingDraggedView.llMediaFloat.y
                        var newX = 0.0F
                        var newY = 0.0F
                        if (x < this@FloatingDraggedView.measuredWidth / 2.0F - releasedChild.measuredWidth / 2.0F) {
                            if (x < releasedChild.measuredWidth.toFloat() / 3.0F) {
                                newX = 0.0F
                                newY = y
                            } else if (y < (releasedChild.measuredHeight * 3).toFloat()) {
                                newY = 0.0F
                                newX = x
                            } else if (y > (this@FloatingDraggedView.measuredHeight - releasedChild.measuredHeight * 3).toFloat()) {
                                newY = (this@FloatingDraggedView.measuredHeight - releasedChild.measuredHeight).toFloat()
                                newX = x
                            } else {
                                newX = 0.0F
                                newY = y
                            }
                        } else if (x > this@FloatingDraggedView.measuredWidth.toFloat() - releasedChild.measuredWidth.toFloat() / 3.0F - releasedChild.measuredWidth.toFloat()) {
                            newX = (this@FloatingDraggedView.measuredWidth - releasedChild.measuredWidth).toFloat()
                            newY = y
                        } else if (y < (releasedChild.measuredHeight * 3).toFloat()) {
                            newY = 0.0F
                            newX = x
                        } else if (y > (this@FloatingDraggedView.measuredHeight - releasedChild.measuredHeight * 3).toFloat()) {
                            newY = (this@FloatingDraggedView.measuredHeight - releasedChild.measuredHeight).toFloat()
                            newX = x
                        } else {
                            newX = (this@FloatingDraggedView.measuredWidth - releasedChild.measuredWidth).toFloat()
                            newY = y
                        }

                        // Only starts the settle. The invalidate makes computeScroll run so the
                        // animation moves forward.
                        this@FloatingDraggedView.dragHelper.smoothSlideViewTo(releasedChild, newX.toInt(), newY.toInt())
                        this@FloatingDraggedView.invalidate()
                    }

                }
            })
        }

        /**
         * Puts the bar at the position saved in the App. -1 for both x and y means nothing is
         * saved yet. Then the bar goes to the left edge, 200dp above the bottom of the display.
         * Example: height 1920 at density 3 gives y 1320.
         */
        fun layoutFloat() {
            if (llMediaFloat == null) {
                return
            }
            val app = (context as BaseActivity).application as App
            val floatX = app.floatX()
            val floatY = app.floatY()
            var newX: Float
            var newY: Float
            if (floatX == -1.0F && floatY == -1.0F) {
                // This uses the full display height, not the frame's own height.
                val wm = this.context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
                val dm = DisplayMetrics()
                val display = wm.defaultDisplay
                display.getMetrics(dm)
                val height = dm.heightPixels
                newX = 0.0F
                newY = (height - this@FloatingDragger.dpToPx(this.context, 200.0F)).toFloat()
            } else {
                newX = floatX
                newY = floatY
            }

            // Runs after the FrameLayout's own layout and replaces its placement, using the size
            // measured in that pass.
            llMediaFloat.layout(newX.toInt(), newY.toInt(), newX.toInt() + llMediaFloat.measuredWidth, newY.toInt() + llMediaFloat.measuredHeight)
        }

        /**
         * Stored in the App so that restoreFloatState can apply it again after a relayout or a
         * notify.
         */
        fun saveMetadata(metadata: MediaMetadataCompat?) {
            ((context as BaseActivity).application as App).saveMediaMetadata(metadata)
        }

        fun savePlaybackState(playbackState: PlaybackStateCompat?) {
            ((context as BaseActivity).application as App).saveMediaPlaybackState(playbackState)
        }

        /**
         * Metadata is restored before state, because updatePlaybackState returns early while
         * nowMetadata is null. Unchanged values are skipped by the checks in both update methods.
         */
        fun restoreFloatState() {
            val app = (context as BaseActivity).application as App
            this.updateMetadata(app.savedMediaMetadata())
            this.updatePlaybackState(app.savedPlaybackState())
        }

        /**
         * View.x and View.y include translation, so the saved point is where the bar is drawn.
         */
        fun saveFloatPosition() {
            val floatX = llMediaFloat.x
            val floatY = llMediaFloat.y
            ((context as BaseActivity).application as App).apply {
                saveFloatX(floatX)
                saveFloatY(floatY)
            }
        }

        /**
         * Widens or narrows the bar by the close button's size over 300 ms, and does nothing while
         * the bar is not VISIBLE. Asking for the state the button is already in returns without
         * animating.
         */
        private fun setCloseShow(show: Boolean) {
            if (ivClose != null && llMediaFloat.visibility == View.VISIBLE) {
                val ivCloseLp = ivClose.layoutParams
                val llMediaFloatLp = llMediaFloat.layoutParams
                val ivCloseWrapper = ViewWrapper(ivClose)
                val llMediaFloatWrapper = ViewWrapper(llMediaFloat)
                val mediaFloatWidth = llMediaFloat.measuredWidth
                // The button is treated as square, so its measured height serves as the width to
                // animate.
                val ivCloseWidth = ivClose.measuredHeight
                val ivCloseAnim: ObjectAnimator
                val llMediaFloatAnim: ObjectAnimator
                if (show && ivClose.visibility == View.VISIBLE) {
                    return
                }

                if (!show && ivClose.visibility == View.GONE) {
                    return
                }

                val animatorSet = AnimatorSet()
                animatorSet.duration = 300L
                if (show) {
                    ivCloseAnim = ObjectAnimator.ofInt(ivCloseWrapper, "width", 0, ivCloseWidth)
                    llMediaFloatAnim = ObjectAnimator.ofInt(llMediaFloatWrapper, "width", mediaFloatWidth, mediaFloatWidth + ivCloseWidth)
                    animatorSet.addListener(object : AnimatorListenerAdapter() {
                        override fun onAnimationStart(animation: Animator) {
                            super.onAnimationStart(animation)
                            ivClose.visibility = View.VISIBLE
                            // A bar that is not at the left edge slides left by the button's size
                            // so the wider bar stays on screen. Example: at x 780 with width 300
                            // and a 120 button, it moves to 660 and the 420-wide bar ends at 1080.
                            if (llMediaFloat.x > 0.0F) {
                                dragHelper.smoothSlideViewTo(llMediaFloat, llMediaFloat.x.toInt() - ivCloseLp.height, llMediaFloat.y.toInt())
                                this@FloatingDraggedView.setSmooth(true)
                            }

                        }

                        override fun onAnimationEnd(animation: Animator) {
                            super.onAnimationEnd(animation)
                            ivCloseLp.width = ivCloseLp.height
                            ivClose.layoutParams = ivCloseLp
                            ivClose.requestLayout()
                            val curLLWidth = llMediaFloat.measuredWidth
                            // If the bar has not grown by the full button size, an explicit width
                            // is set.
                            if (curLLWidth - mediaFloatWidth < ivCloseLp.height) {
                                llMediaFloatLp.width = mediaFloatWidth + ivCloseLp.height
                                llMediaFloat.layoutParams = llMediaFloatLp
                                llMediaFloat.requestLayout()
                            }
                        }
                    })
                } else {
                    ivCloseAnim = ObjectAnimator.ofInt(ivCloseWrapper, "width", ivCloseWidth, 0)
                    llMediaFloatAnim = ObjectAnimator.ofInt(llMediaFloatWrapper, "width", mediaFloatWidth, mediaFloatWidth - ivCloseWidth)
                    animatorSet.addListener(object : AnimatorListenerAdapter() {
                        override fun onAnimationEnd(animation: Animator) {
                            super.onAnimationEnd(animation)
                            ivCloseLp.width = 0
                            ivClose.layoutParams = ivCloseLp
                            ivClose.requestLayout()
                            // Back to wrap-content, so the float re-measures to its contents
                            // without the close button.
                            llMediaFloatLp.width = ViewGroup.LayoutParams.WRAP_CONTENT
                            llMediaFloat.layoutParams = llMediaFloatLp
                            llMediaFloat.requestLayout()
                            // Slides back right only when the show animation moved the bar and
                            // smooth has not been cleared since then.
                            if (llMediaFloat.x > 0.0F && this@FloatingDraggedView.isSmooth()) {
                                this@FloatingDraggedView.dragHelper.smoothSlideViewTo(llMediaFloat, llMediaFloat.x.toInt() + ivCloseLp.height, llMediaFloat.y.toInt())
                            }

                            // Set to GONE last, after both layout params have been reset.
                            ivClose.visibility = View.GONE
                        }
                    })
                }

                // Both width animators run together under the set's 300 ms duration.
                animatorSet.play(ivCloseAnim).with(llMediaFloatAnim)
                animatorSet.start()
            }

        }

        /**
         * Returns early for null metadata, for metadata that equals (==) the current one, or while
         * the bar is unbound. Otherwise it updates the title, lock overlay and cover, and clears
         * smooth.
         */
        fun updateMetadata(curMetadata: MediaMetadataCompat?) {
            if (!hasMediaFloatView()) {
                return
            }
            if (curMetadata == null || !::llMediaFloat.isInitialized || nowMetadata != null && nowMetadata == curMetadata) {
                return
            }
            nowMetadata = curMetadata
            // Clearing smooth means a later hide does not slide the bar back for a shift made
            // while showing earlier metadata.
            smooth = false

            if (tvTitle != null) {
                val albumTitle = curMetadata.getString(MediaMetadataCompat.METADATA_KEY_ALBUM)
                tvTitle.setContent(albumTitle ?: "")
            }

            if (isUnplayable(nowMetadata)) {
                // For an unplayable item, a broadcast with MediaNotificationManager's action goes
                // out after 1000 ms, and the cover shows a lock overlay.
                postDelayed({
                    val intent = Intent()
                    intent.action = MediaNotificationManager.broadcastAction()
                    context.sendBroadcast(intent)
                }, 1000)
                ivCover.hierarchy.setOverlayImage(resources.getDrawable(R.mipmap.ic_mini_player_lock))
            } else {
                ivCover.hierarchy.setOverlayImage(resources.getDrawable(R.color.transparent))
            }

            ivCover.setImage(curMetadata.getString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI))
            this@FloatingDraggedView.requestLayout()
            this@FloatingDraggedView.invalidate()
        }

        /**
         * Repeats of the same state are skipped, and the whole update is dropped while nowMetadata
         * is null. lastState is not advanced in that case, so a later restore can still apply the
         * state.
         */
        fun updatePlaybackState(playbackState: PlaybackStateCompat?) {
            if (!hasMediaFloatView()) {
                return
            }
            if (playbackState == null || lastState == playbackState.state) {
                return
            }
            if (!::llMediaFloat.isInitialized) {
                return
            }
            if (nowMetadata == null) {
                return
            }
            lastState = playbackState.state
            when (playbackState.state) {
                PlaybackStateCompat.STATE_PLAYING -> {
                    // Playing shows the pause icon, scrolls the album title and hides the close
                    // button.
                    playing = true
                    tvTitle.setContent(nowMetadata?.getString(MediaMetadataCompat.METADATA_KEY_ALBUM) ?: "")
                    tvTitle.startScroll()
                    ivPlayOrPause.setImageResource(R.mipmap.icon_minibar_pause)
                    ivPlayOrPause.clearAnimation()
                    setCloseShow(false)
                }
                PlaybackStateCompat.STATE_PAUSED -> {
                        // Paused shows the play icon and the close button and stops the title
                        // scroll.
                        playing = false
                        tvTitle.stopScroll()
                        ivPlayOrPause.clearAnimation()
                        setCloseShow(true)
                        ivPlayOrPause.setImageResource(R.mipmap.icon_minibar_play)
                }
                PlaybackStateCompat.STATE_BUFFERING -> {
                        // Buffering shows a loading title and a spinning icon. showLoading asks to
                        // hide the close button again, which then returns early.
                        playing = false
                        setCloseShow(false)
                        tvTitle.setContent(context.getString(R.string.loading_music))
                        tvTitle.stopScroll()
                        showLoading()
                }
                PlaybackStateCompat.STATE_NONE,
                PlaybackStateCompat.STATE_STOPPED -> {
                        playing = false
                        tvTitle.stopScroll()
                        ivPlayOrPause.clearAnimation()
                        // Show the close button only when the last queue item has been played
                        val show =if (mediaController != null) {
                            val queue = mediaController?.queue
                            // The media IDs are compared case-insensitively. A null current
                            // mediaId or an empty queue hides the close button, and having no
                            // controller shows it.
                            nowMetadata?.description?.mediaId?.equals(queue?.lastOrNull()?.description?.mediaId?:"", ignoreCase = true ) ?: false
                        } else {
                            true
                        }
                        setCloseShow(show)
                        ivPlayOrPause.setImageResource(R.mipmap.icon_minibar_play)
                }
                else -> {
                    // Every other state (error or connecting, for example) stops the spinner and
                    // title and shows the close button. The icon is left as it was.
                    playing = false
                    tvTitle.stopScroll()
                    ivPlayOrPause.clearAnimation()
                    setCloseShow(true)
                }
            }
        }


        /**
         * The linear interpolator keeps the spin speed constant. The spin stops when a later state
         * calls clearAnimation.
         */
        fun showLoading() {
            setCloseShow(false)
            ivPlayOrPause.setImageResource(R.mipmap.icon_minibar_loading)
            val rotateAnim = AnimationUtils.loadAnimation(this.context, R.anim.rotate)
            rotateAnim.interpolator = LinearInterpolator()
            ivPlayOrPause.startAnimation(rotateAnim)
        }

        /**
         * The float layout was added in FloatingDragger's init, so these lookups find its views
         * once the frame is attached, and the click handlers are bound here.
         */
        override fun onAttachedToWindow() {
            super.onAttachedToWindow()
            this.llMediaFloat = this.findViewById(R.id.ll_media_float)
            this.ivPlayOrPause = this.findViewById(R.id.iv_float_play)
            this.tvTitle = this.findViewById(R.id.tv_float_title)
            this.ivClose = this.findViewById(R.id.iv_float_close)
            this.ivCover = this.findViewById(R.id.iv_float_cover)
            ClickBinder.bind(ivPlayOrPause, 1000) {
                if (this@FloatingDragger.isUnplayable(nowMetadata)) {
                    return@bind
                }
                val app = (context as BaseActivity).application as App
                // Reconnects to the App's current session on each click, so play and pause work
                // even after the close button dropped the controller.
                this@FloatingDragger.setSessionToken(app.sessionToken)
                if (isPlaying()) {
                    this@FloatingDragger.mediaController?.transportControls?.pause()
                } else {
                    this@FloatingDragger.mediaController?.transportControls?.play()
                }
            }
            ClickBinder.bind(ivCover) {
                val context = context as BaseActivity
                val mediaId = nowMetadata?.description?.mediaId
                // The cover and title clicks both open the player screen for the current media ID,
                // which may be null.
                PlayMainActivity.start(context, "", mediaId)
            }
            ClickBinder.bind(tvTitle){
                val context = context as BaseActivity
                val mediaId = nowMetadata?.description?.mediaId
                PlayMainActivity.start(context, "", mediaId)
            }
            ClickBinder.bind(ivClose){
                // Closing hides the bar, tells the App, and then detaches mCb and drops the
                // controller.
                this@FloatingDragger.hideCloseView()
                ((context as BaseActivity).application as App).onMediaFloatClosed()
                this@FloatingDragger.mediaController?.unregisterCallback(this@FloatingDragger.mCb)
                this@FloatingDragger.mediaController = null
            }
        }

        override fun onDetachedFromWindow() {
            super.onDetachedFromWindow()
            // Keeps the last position in the App and stops observing the shared observable.
            this.saveFloatPosition()
            this@FloatingDragger.getPositionObservable().deleteObserver(this@FloatingDragger)
        }

        override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
            // Lets the drag helper take a gesture away from the bar's children once it becomes a
            // drag.
            return dragHelper.shouldInterceptTouchEvent(ev)
        }

        override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
            // The standard FrameLayout pass runs first, then the bar is moved back to its saved
            // point and its state reapplied.
            super.onLayout(changed, left, top, right, bottom)
            this.layoutFloat()
            this.restoreFloatState()
        }

        override fun onTouchEvent(event: MotionEvent): Boolean {
            dragHelper.processTouchEvent(event)
            // Returns true so the frame keeps getting the rest of the gesture.
            return true
        }
    }

    /**
     * Makes the protected setChanged public as markChanged, so the callbacks and the drag helper
     * can flag a change.
     */
    class PositionObservable : Observable() {
        fun markChanged() {
            setChanged()
        }

        companion object {
            /**
             * Created on the first getOrCreate call and then returned on every later call, so all
             * FloatingDragger instances share it.
             */
            private var current: FloatingDragger.PositionObservable? = null

            fun getOrCreate(): FloatingDragger.PositionObservable {
                if (current == null) {
                    current = FloatingDragger.PositionObservable()
                }
                return current!!
            }

        }
    }
}

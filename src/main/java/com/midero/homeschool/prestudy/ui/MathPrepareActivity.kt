/*
 * Plays a math pre-study video with timed image swaps and a tutor pop-up, and marks the selected
 * content as studied when playback ends. onCreate builds the player and asks PreStudyBiz for the
 * preview data. When the data arrives, the screen prefetches the images, fills in the text,
 * prepares the player and sets the medal. Player callbacks then drive the rest. onPlayStart posts
 * a progress update, which turns the position into seconds and uses it to fire the image animation
 * and the tutor pop-up. onCompletion resets the screen, prepares playback again and reports
 * completion once. The player is shared by these paths and is released in onDestroy.
 */
package com.midero.homeschool.prestudy.ui

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.DialogInterface
import android.os.Bundle
import android.text.format.DateUtils
import android.view.View
import android.view.animation.LinearInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatTextView

import com.midero.homeschool.BaseActivity
import com.midero.homeschool.R
import com.midero.homeschool.main.ui.fragment.RewardGotDialogFragment
import com.midero.homeschool.main.ui.view.CustomDialog
import com.midero.homeschool.main.viewmodel.VipStudyViewModel
import com.midero.homeschool.prestudy.bean.MathPreStudyBean
import com.midero.homeschool.prestudy.biz.PreStudyBiz
import com.midero.homeschool.util.ActivityNavigator
import com.midero.homeschool.util.LogUtil
import com.midero.homeschool.util.StatusBarHelper
import com.midero.homeschool.util.showToastText
import com.midero.homeschool.mediaplayer.utils.DisplayUtils
import com.midero.homeschool.view.AdmireImageView
import com.midero.mediaplayer.AliVodPlayerHelper
import com.midero.toolkit.thirdparty.fresco.ImagePrefetcher
import com.midero.toolkit.view.CircleProgressBar

class MathPrepareActivity : BaseActivity() {
    companion object {
        /**
         * Puts both ids under the same keys getPreviewInfo reads back; a null id is stored as
         * null.
         */
        fun launch(activity: BaseActivity, learningListId: String?, contentId: String?) {
            val bundle = Bundle().apply {
                putString("learning_list_id", learningListId)
                putString("content_id", contentId)
            }
            ActivityNavigator.startActivity(activity, MathPrepareActivity::class.java, bundle)
        }
    }

    /**
     * 预习数据
     */
    var preStudyBean: MathPreStudyBean? = null
    /**
     * Both ids keep their initial value when the intent lacks the matching key.
     */
    private var learningListId: String? = ""
    private var contentId: String? = ""

    /**
     * 播放器状态－开始
     */
    private var progressStarted = false

    /**
     * 播放器
     */
    lateinit var aliVodPlayerHelper: AliVodPlayerHelper

    /**
     * Hides the tutor bubble and image; updateTutor shows them again when playback reaches
     * tutor.appearAt.
     */
    private fun onPlayClick(view: View) {
        findViewById<AppCompatTextView>(R.id.tvTutor).visibility = View.INVISIBLE;
        findViewById<AdmireImageView>(R.id.ivTutor).visibility = View.INVISIBLE;

        aliVodPlayerHelper.start() // 开始播放
        showControlBar()
    }

    /**
     * The icon follows the new state: the pause icon after pausing, the playing icon after
     * resuming.
     */
    private fun onControlClick(view: View) {
        if (aliVodPlayerHelper.isPlaying()) {
            aliVodPlayerHelper.pause()
            findViewById<ImageView>(R.id.ivPlayOrPause).setImageResource(R.mipmap.icon_pause)
        } else {
            aliVodPlayerHelper.start()
            findViewById<ImageView>(R.id.ivPlayOrPause).setImageResource(R.mipmap.icon_playing)
        }
    }

    /**
     * Runs from showPreviewInfo and again from handlePlayComplete, so each run replaces the
     * callback and prepares the same URL again for a replay.
     */
    private fun setupPlayer() {
        aliVodPlayerHelper.setPlayerCallback(object : AliVodPlayerHelper.PlayerCallback {
            override fun onPlayStart() {
                startProgressUpdates()
            }

            override fun onCompletion() {
                this@MathPrepareActivity.handlePlayComplete()
            }

            override fun onError(error: String) {
                showToastText(this@MathPrepareActivity, error)
            }

            override fun onPrepared() {
                // Defers updateProgressMax to uiHandler() so the progress view is changed from
                // that handler's thread.
                uiHandler().post { updateProgressMax() }
            }
        })
        aliVodPlayerHelper.prepare(preStudyBean?.media?.url) // 设置播放URL
        aliVodPlayerHelper.startProgressTimer()
    }

    private fun updateProgressMax() {
        // Duration is in milliseconds, and integer division gives whole seconds: 125400 becomes
        // 125. A zero or negative result leaves the current max unchanged.
        var max = aliVodPlayerHelper.getDuration() / 1000// 单位：秒
        if (max > 0) {
            findViewById<CircleProgressBar>(R.id.progress).maxProgress = max.toInt()
        }
    }

    private fun showControlBar() {
        findViewById<LinearLayout>(R.id.llPlay).visibility = View.INVISIBLE
        findViewById<FrameLayout>(R.id.llControl).visibility = View.VISIBLE

        // Uses the bean's duration as the ring's max, or 100 when it is absent. updateProgressMax
        // and startProgressUpdates later overwrite this with the player's duration.
        val duration = preStudyBean?.media?.duration?.toLong()
        findViewById<CircleProgressBar>(R.id.progress).maxProgress = duration?.toInt() ?: 100
    }

    /**
     * 动画播放配图
     */
    private fun animateImageAt(seconds: Int) {
        // Runs on every progress update and compares startAt to the current second exactly. An
        // image fires only when an update lands on its second. Index 0 is the still that
        // showPreviewInfo already shows.
        preStudyBean?.media?.images?.forEachIndexed { index, imagesBean ->
            // 忽略首张配图
            if (index == 0) {
                return@forEachIndexed
            }
            if (imagesBean.startAt == seconds) {
                // With a single target value, the animator runs from the view's current imageAlpha
                // down to 0x80. Only this first half carries the listener that swaps the image.
                val animator1 = ObjectAnimator.ofInt(findViewById<AdmireImageView>(R.id.ivContent), "imageAlpha", 0x80)
                        .apply {
                            addUpdateListener {
                                onImageAlphaUpdate(imagesBean, it)
                            }
                        }
                val animator2 = ObjectAnimator.ofInt(findViewById<AdmireImageView>(R.id.ivContent), "imageAlpha", 0xFF)

                AnimatorSet().apply {
                    // Setting the duration on an AnimatorSet applies it to each child, so the dim
                    // takes 2000 ms and the brighten takes another 2000 ms, 4000 ms in all.
                    duration = 2000
                    interpolator = LinearInterpolator()
                    playSequentially(animator1, animator2)
                }.run {
                    start()
                }

                // Works like continue: the loop goes on, so a later image with the same startAt
                // starts its own animation too.
                return@forEachIndexed
            }

        }

    }

    private fun onImageAlphaUpdate(imagesBean: MathPreStudyBean.MediaBean.ImagesBean, animator: ValueAnimator) {
        LogUtil.i("value=${animator.animatedValue as Int}")
        // Swaps in the next image once the fading alpha reaches 0x96, which lies between the start
        // value 0xFF and the floor 0x80. The change is then hidden inside the dim phase and
        // brightens back in the second half.
        if (animator.animatedValue as Int <= 0x96) {
            // setImage is called again on every update at or below 0x96, not only once.
            findViewById<AdmireImageView>(R.id.ivContent).setImage(imagesBean.url)
        }
    }

    private fun showPreviewInfo() {
        findViewById<TextView>(R.id.tvTitle).text = preStudyBean?.basicInfo?.title
        findViewById<TextView>(R.id.tvInfo).text = preStudyBean?.basicInfo?.intro
        // The first image, if any, is shown as the still before playback starts.
        findViewById<AdmireImageView>(R.id.ivContent).setImage(preStudyBean?.media?.images?.firstOrNull()?.url)

        // formatElapsedTime takes seconds, so 125 is shown as "02:05"; no duration shows "00:00".
        findViewById<TextView>(R.id.tvDuration).text = "时长：${DateUtils.formatElapsedTime(preStudyBean?.media?.duration?.toLong() ?: 0L)}"

        // Preparing the player last means the URL comes from the bean that was just displayed.
        setupPlayer()
    }


    /**
     * Needs an exact match between appearAt and the current second. Without a tutor the method
     * returns at once.
     */
    private fun updateTutor(seconds: Int) {
        var tutor = preStudyBean?.media?.tutor ?: return
        if (tutor.appearAt == seconds) {
            findViewById<AppCompatTextView>(R.id.tvTutor).visibility = View.VISIBLE;
            findViewById<AdmireImageView>(R.id.ivTutor).visibility = View.VISIBLE;

            findViewById<AppCompatTextView>(R.id.tvTutor).text = preStudyBean?.media?.tutor?.content

            findViewById<AdmireImageView>(R.id.ivTutor).setImage(preStudyBean?.media?.tutor?.imgUrl)

        }

    }


    /**
     * Reads the position once and posts a single updatePlayProgress for it.
     */
    fun startProgressUpdates() {
        if (progressStarted) {
            return
        }

        var currentPosition = aliVodPlayerHelper.getCurrentPosition()
        // Replaces the max with the player's duration in seconds. A duration under 1000 ms gives a
        // max of 0.
        findViewById<CircleProgressBar>(R.id.progress).maxProgress = (aliVodPlayerHelper.getDuration() / 1000).toInt()

        uiHandler().post { updatePlayProgress(currentPosition) }
    }

    private fun updatePlayProgress(progress: Long) {
        // Truncates: 65900 ms becomes 65 s, which is then used by the image, tutor and ring
        // updates alike.
        val seconds = progress / 1000
        LogUtil.i("progress:$seconds")

        animateImageAt(seconds.toInt())
        updateTutor(seconds.toInt())

        // curProgress is in seconds, the same unit as the max set from the duration.
        findViewById<CircleProgressBar>(R.id.progress).curProgress = seconds.toInt()
    }

    /**
     * Prefetches every image, including the first, so later swaps do not wait on the network.
     */
    private fun cacheAllImages() {
        preStudyBean?.media?.images?.let { images ->
            if (images.isEmpty()) {
                return
            }
            images.forEach { bean ->
                val url = bean.url ?: ""
                ImagePrefetcher.fetchBitmap(url, { })
            }
        }
    }

    /**
     * The medal comes from the view model's selected content. With no content, or content not yet
     * complete, it stays gray.
     */
    private fun updateMedal() {
        val curSelContent = VipStudyViewModel.current().curSelContent
        if (curSelContent?.isStudyComplete == true) {
            findViewById<ImageView>(R.id.ivMedal).setImageResource(R.mipmap.medal_light)
        } else {
            findViewById<ImageView>(R.id.ivMedal).setImageResource(R.mipmap.medal_gray)
        }
    }

    private fun getPreviewInfo() {
        if (intent.hasExtra("learning_list_id")) {
            learningListId = intent.getStringExtra("learning_list_id")
        }
        if (intent.hasExtra("content_id")) {
            contentId = intent.getStringExtra("content_id")
        }
        // Loading is hidden whatever the result. A null bean leaves the screen empty and the
        // player unprepared.
        PreStudyBiz.getPreviewInfo(this, learningListId, contentId, { bean ->
            hideLoading()
            preStudyBean = bean
            if (preStudyBean != null) {
                cacheAllImages()
                showPreviewInfo()
                updateMedal()
            }
        })
    }


    /**
     * Does nothing, so choosing to continue keeps the activity open.
     */
    private fun onContinueClick(dialog: DialogInterface, which: Int) {

    }

    private fun onQuitConfirm(dialog: DialogInterface, which: Int) {
        // Calls the base goBack so this class's override, and its dialog, is not entered again.
        super.goBack()
    }

    /**
     * Resets the play and control views first, then prepares the player again, then handles the
     * reward. The reward dialog, the lit medal and the report happen only while the content is not
     * yet complete.
     */
    private fun handlePlayComplete() {
        findViewById<LinearLayout>(R.id.llPlay).visibility = View.VISIBLE
        findViewById<FrameLayout>(R.id.llControl).visibility = View.INVISIBLE
        // 准备，再次播放
        setupPlayer()

        val state = VipStudyViewModel
        var curSelContent = state.current().curSelContent
        if (curSelContent?.isStudyComplete != true) {
            RewardGotDialogFragment.show(this)
            findViewById<ImageView>(R.id.ivMedal).setImageResource(R.mipmap.medal_light)
            curSelContent = state.current().curSelContent
            // The flag is set locally before the report is sent, so a second completion or goBack
            // already sees the content as complete. The report's result callback is empty.
            curSelContent?.isStudyComplete = true
            state.reportStudyComplete(this, {

            })
        }
    }

    /**
     * The prompt appears only when content is selected and not yet complete. With no content
     * selected, the activity leaves directly.
     */
    override fun goBack() {
        var curSelContent = VipStudyViewModel.current().curSelContent
        if (curSelContent != null && !curSelContent.isStudyComplete) {
            CustomDialog.show(this, R.string.quit_prepare, R.string.quit_prepare_tips, R.string.continue_prepare, R.string.quit,
                    DialogInterface.OnClickListener { dialog, which -> this.onContinueClick(dialog, which) },
                    DialogInterface.OnClickListener { dialog, which -> this.onQuitConfirm(dialog, which) })
        } else {
            super.goBack()
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The status bar is configured before super.onCreate runs.
        setUseDefaultStatusBar(false)
        StatusBarHelper.setup(this)

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_preview)


        aliVodPlayerHelper = AliVodPlayerHelper(this)
        // A placeholder max used until showControlBar or the player's duration replaces it.
        findViewById<CircleProgressBar>(R.id.progress).maxProgress = 1000

        getPreviewInfo()
    }

    override fun onDestroy() {
        super.onDestroy()
        // The player is stopped, then reset, then released, in that order.
        aliVodPlayerHelper.stop()
        aliVodPlayerHelper.reset()
        aliVodPlayerHelper.release()
    }

    override fun onGlobalLayoutComplete(rootView: View) {
        super.onGlobalLayoutComplete(rootView)
        val width = DisplayUtils.getScreenWidth(this)
        findViewById<FrameLayout>(R.id.flContent).apply {
            layoutParams = layoutParams.apply {
                // Gives the content area a 4:3 shape: a screen 1080 px wide gets a height of 810.
                height = (width * .75).toInt()
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // The listeners are set again on each onStart, which replaces the earlier ones.
        findViewById<LinearLayout>(R.id.llPlay).setOnClickListener { onPlayClick(it) }
        findViewById<FrameLayout>(R.id.llControl).setOnClickListener { onControlClick(it) }

    }


}

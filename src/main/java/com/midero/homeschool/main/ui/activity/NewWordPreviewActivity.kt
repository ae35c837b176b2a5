/*
 * Shows the new-word preview for the current study content, with one card for reading and one for
 * writing, each shown only when that task has words. On every resume it asks WordViewModel for the
 * preview counts and binds them. Binding hides empty cards, marks finished tasks and drives a
 * medal progress view from how many shown tasks are done. When all shown tasks are done and the
 * content is not yet marked complete, it reports completion through VipStudyViewModel and, on
 * success, lights the medal and shows a reward dialog.
 */
package com.midero.homeschool.main.ui.activity

import android.os.Bundle
import android.view.View
import androidx.lifecycle.ViewModelProviders
import com.airbnb.lottie.LottieCompositionFactory
import com.airbnb.lottie.LottieListener
import com.midero.homeschool.BaseActivity
import com.midero.homeschool.R
import com.midero.homeschool.bindColor
import com.midero.homeschool.main.bean.NewWordPreviewCount
import com.midero.homeschool.main.ui.fragment.RewardGotDialogFragment
import com.midero.homeschool.main.viewmodel.VipStudyViewModel
import com.midero.homeschool.main.viewmodel.WordViewModel
import com.midero.homeschool.main.webengine.WebViewContract
import com.midero.homeschool.bindString
import com.midero.homeschool.system.AppConfig
import com.midero.homeschool.util.ActivityNavigator
import com.midero.homeschool.util.StatusBarHelper
import com.midero.toolkit.util.ClickBinder
import com.midero.toolkit.util.TimeFormatter
import com.midero.toolkit.util.dpToPx
import com.midero.toolkit.view.RectangleDrawable
import com.midero.toolkit.view.RectangleShadowDrawable
import kotlinx.android.synthetic.main.activity_new_word_preview.*

class NewWordPreviewActivity : BaseActivity() {
    val canReadWordText by bindString(R.string.can_read_word)
    val canWriteWordText by bindString(R.string.can_write_word)
    val progressColor by bindColor(R.color.vs_txt_yellow_block)
    val wordViewModel by lazy { ViewModelProviders.of(this).get(WordViewModel::class.java) }


    companion object {
        fun start(activity: BaseActivity) {
            ActivityNavigator.startActivity(activity, NewWordPreviewActivity::class.java)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        setUseDefaultStatusBar(false)
        StatusBarHelper.setTransparent(this)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_new_word_preview)
    }

    // Card shadows, the hint background, click handlers and the owl animation are set up here,
    // after the base class reports that layout is complete, rather than in onCreate.
    override fun onGlobalLayoutComplete(rootView: View) {
        super.onGlobalLayoutComplete(rootView)
        RectangleDrawable.applyTo(hintTxtView, intArrayOf(progressColor), dpToPx(24.0f))
        RectangleShadowDrawable.setShadowDrawable(
            canReadWordCardView,
            shadowRadius = dpToPx(20.0f),
            radius = dpToPx(12.0f)
        )
        RectangleShadowDrawable.setShadowDrawable(
            canWriteWordCardView,
            shadowRadius = dpToPx(20.0f),
            radius = dpToPx(12.0f)
        )
        defineBtnBackView.setOnClickListener { goBack() }
        // The number passed in is the task type (1 for reading, 2 for writing) that
        // openPreviewPage puts into the study page URL.
        ClickBinder.bind(btnReadView) { openPreviewPage(1) }
        ClickBinder.bind(btnWriteView) { openPreviewPage(2) }
        animView.run {
            // A repeat count of 0 makes the animation play one time. The composition loads from
            // assets asynchronously, and playback starts only when the listener receives it.
            setRepeatCount(0)
            LottieCompositionFactory.fromAsset(this@NewWordPreviewActivity, "AeAnimation/AniOwlwave.json").addListener(LottieListener {
                animView.setComposition(it)
                animView.playAnimation()
            })
        }

    }


    override fun onResume() {
        super.onResume()
        // Loading on resume rather than in onCreate means that, after a task is finished in the
        // web page, returning here rebinds the cards and the medal with fresh completion state.
        wordViewModel.loadPreviewCount(this) {
            bindData(it)
        }
    }

    private fun bindData(count: NewWordPreviewCount) {
        val mStudyViewModel = VipStudyViewModel.Companion
        val studySubject = mStudyViewModel.current().studySubject
        val curSelChapter = mStudyViewModel.current().curSelChapter
        val curSelContent = mStudyViewModel.current().curSelContent
        // total counts the shown tasks and done counts the shown tasks that are studied. For
        // example, readCount 5 (studied) and writeCount 0 give total 1 and done 1, which takes the
        // completion branch below.
        var total = 0
        var done = 0
        if (count.readCount > 0) {
            total++
            canReadWordCardView.visibility = View.VISIBLE
            readWordCountView.text = "${canReadWordText}: ${count.readCount}个字"
            // The use time is multiplied by 1000L before formatting, so a value of 90 becomes
            // 90000.
            readUseTimeView.text = "预计用时：${TimeFormatter.formatDuration(count.readUseTime * 1000L)}"
            if (count.readStudied) {
                done++
                readCompleteStatus.text = getString(R.string.completed)
                btnReadView.text = getString(R.string.start_pre_task_again)
            } else {
                readCompleteStatus.text = getString(R.string.un_complete)
            }
            readCompleteStatus.isChecked = count.readStudied
        } else {
            canReadWordCardView.visibility = View.GONE
        }

        if (count.writeCount > 0) {
            total++
            canWriteWordCardView.visibility = View.VISIBLE
            writeWordCountView.text = "${canWriteWordText}: ${count.writeCount}个字"
            writeUseTimeView.text =
                "预计用时：${TimeFormatter.formatDuration(count.writeUseTime * 1000L)}"
            if (count.writeStudied) {
                done++
                writeCompleteStatus.text = getString(R.string.completed)
                btnWriteView.text = getString(R.string.start_pre_task_again)
            } else {
                writeCompleteStatus.text = getString(R.string.un_complete)
            }
            writeCompleteStatus.isChecked = count.writeStudied
        } else {
            canWriteWordCardView.visibility = View.GONE
        }
        // Every available task is done: report the content as completed once
        if (total == done && total != 0) {
            // The total != 0 check stops content with neither read nor write words from counting
            // as complete, since 0 == 0 would otherwise pass.
            progressMedalView.visibility = View.INVISIBLE
            curSelContent?.run {
                // Because isStudyComplete is set only when the report succeeds, completion is
                // reported at most once after success. A failed report is tried again on the next
                // resume.
                if (!curSelContent.isStudyComplete) {
                    mStudyViewModel.reportStudyComplete(this@NewWordPreviewActivity) {
                        if (it.isSuccess) {
                            curSelContent.isStudyComplete = true
                            this@NewWordPreviewActivity.medalView.setImageResource(R.mipmap.medal_light)
                            RewardGotDialogFragment.show(this@NewWordPreviewActivity)
                        }
                    }
                }
            }
        } else {
            progressMedalView.visibility = View.VISIBLE
            progressMedalView.setMaxProgress(total)
            progressMedalView.setCurProgress(done)

        }
        // The medal image is always set from the stored flag after binding. The success callback
        // above lights it again later, because the report finishes after this line has run.
        medalView.setImageResource(if (curSelContent?.isStudyComplete == true) R.mipmap.medal_light else R.mipmap.medal_gray)
    }

    private fun openPreviewPage(type: Int) {
        val mStudyViewModel = VipStudyViewModel.Companion
        val studySubject = mStudyViewModel.current().studySubject
        val curSelChapter = mStudyViewModel.current().curSelChapter
        val curSelContent = mStudyViewModel.current().curSelContent
        // A missing subject, chapter or content id is passed as an empty string. The "{type}"
        // placeholder in the returned URL is then replaced with the task type.
        val url = mStudyViewModel.buildUrl(
            this,
            AppConfig.studyPageUrl(),
            studySubject?.learningServerId ?: "",
            curSelChapter?.id ?: "",
            curSelContent?.id ?: ""
        ).replace("{type}", "$type")
        WebViewActivity.start(this, WebViewContract.OpenNewWebPage().apply {
            this.url = url
            // The web page opens without its title bar.
            this.titleBarVisible = false
        })
    }

}

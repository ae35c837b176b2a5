/*
 * Board-style screen that lists the chapters of the current VIP study subject so one can be
 * picked. Once layout is complete it flattens the subject's chapterMap into adapter beans tagged
 * by chapter level and marks the chapter VipStudyViewModel currently holds. After 300 ms it
 * scrolls that chapter into view. Sliding the list fully out or tapping the background closes the
 * board. A StudyDirSelEvent closes it too, and hands a newly chosen chapter back to the view
 * model.
 */
package com.midero.homeschool.main.ui.activity

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import com.midero.homeschool.BaseActivity
import com.midero.homeschool.BaseBoardActivity
import com.midero.homeschool.R
import com.midero.homeschool.main.adapter.StudyDirListAdapter
import com.midero.homeschool.main.bean.StudyChapter
import com.midero.homeschool.main.bean.StudyDirAdapterBean
import com.midero.homeschool.main.bean.VipStudySubjectData
import com.midero.homeschool.main.viewmodel.VipStudyViewModel
import com.midero.homeschool.view.AdmireListView
import com.midero.homeschool.view.SlidingView
import com.midero.toolkit.util.dpToPx
import com.midero.toolkit.view.BoardShadowDrawable
import com.midero.toolkit.view.RectangleDrawable
import events.ChapterSelectEvent
import events.StudyDirSelEvent
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class StudyDirListSelActivity : BaseBoardActivity() {

    /**
     * Single adapter whose dataList is cleared and rebuilt on every bindChapters call.
     */
    private val adapter = StudyDirListAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_study_dir_list_sel)
        BoardShadowDrawable.applyTo(findViewById<ConstraintLayout>(R.id.dirListHeaderView))
        val headerFlagView = findViewById<View>(R.id.dirListHeaderFlagView)
        RectangleDrawable.applyTo(headerFlagView, intArrayOf(Color.parseColor("#777B8B")), dpToPx(180f))
        val dirListContentView = findViewById<AdmireListView>(R.id.dirListContentView)
        dirListContentView.adapter = adapter
        val dirListView = findViewById<SlidingView>(R.id.dirListView)
        dirListView.setScrollListener(object : SlidingView.ScrollListener {
            override fun onPositionChanged(visibleRange: Int) {
                // Slid out over the whole drag range: close the board
                if (findViewById<SlidingView>(R.id.dirListView).dragRange - visibleRange == 0) {
                    goBack()
                }
            }
        })
        // Taps on the root outside the list close the board; onBackgroundClick ignores which view
        // was tapped.
        findViewById<ConstraintLayout>(R.id.boardRootView).setOnClickListener {
            onBackgroundClick(it)
        }
    }

    private fun onBackgroundClick(v: View) {
        finish()
    }

    /**
     * Chapters are bound only after global layout; with no current study subject the list stays
     * empty.
     */
    override fun onGlobalLayoutComplete(rootView: View) {
        super.onGlobalLayoutComplete(rootView)
        if (VipStudyViewModel.current().studySubject != null) {
            bindChapters(VipStudyViewModel.current().studySubject!!)
        }
    }

    private fun bindChapters(studySubject: VipStudySubjectData) {
        // Entries are walked by index, from 0 to size - 1, and each one's chapter list is appended
        // in order.
        val size = studySubject.chapterMap.size()
        val selChapter = VipStudyViewModel.current().curSelChapter
        // Stays 0 when no chapter matches, so the delayed scroll then targets the first item.
        var selIndex = 0
        with(adapter.dataList) {
            clear()
            for (i in 0 until size) {
                val list = studySubject.chapterMap.valueAt(i) as ArrayList<StudyChapter>
                for (chapter in list) {
                    // Identity comparison, so an equal but different chapter object is not marked
                    // as selected.
                    val sel = selChapter === chapter
                    val bean = if (chapter.isLevel1) {
                        StudyDirAdapterBean(
                            65536, // level-1 chapter item type
                            chapter,
                            sel
                        )
                    } else {
                        StudyDirAdapterBean(
                            131072, // level-2 chapter item type
                            chapter,
                            sel
                        )
                    }
                    if (sel) {
                        // Read before add(bean), so while itemCount tracks dataList it is the
                        // index this bean will take. Example: after two beans, the selected
                        // chapter gets index 2.
                        selIndex = adapter.itemCount
                    }
                    add(bean)
                }
            }
        }
        adapter.notifyDataSetChanged()

        // Scrolls 300 ms later on the UI handler rather than right after notifyDataSetChanged.
        uiHandler().postDelayed({
            scrollToSelectedChapter(selIndex)
        }, 300)
    }

    private fun scrollToSelectedChapter(selIndex: Int) {
        // Passes half the list's current height as the offset, for example 400 for an 800 px list.
        findViewById<AdmireListView>(R.id.dirListContentView)
            .scrollToPositionWithOffset(selIndex, findViewById<AdmireListView>(R.id.dirListContentView).height / 2)
    }

    /**
     * Runs on the main thread. It closes the board first, and changes the view model only when a
     * different chapter was chosen, so re-picking the current one just closes.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onSelStudyDir(e: StudyDirSelEvent) {
        finish()
        if (VipStudyViewModel.current().curSelChapter != e.chapter) {
            VipStudyViewModel.current().setCurSelChapter(e.chapter, ChapterSelectEvent(e.chapter, true))
        }
    }

    companion object {
        /**
         * Starts the board with no extras.
         */
        fun start(activity: BaseActivity) {
            val bundle = Bundle()
            val intent = Intent(activity, StudyDirListSelActivity::class.java)
            activity.startActivity(intent)
        }
    }

}

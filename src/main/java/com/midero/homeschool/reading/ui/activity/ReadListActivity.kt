/*
 * Shows the reading items for one learning list and content, with a medal that fills as items are
 * studied. loadData takes both ids from the launching intent and calls readingViewModel.fetch. On
 * a successful response that has data, setUpList fills the list and updateMedal redraws the medal.
 * The same path runs from onCreate and again from onRestart, so each return to the screen fetches
 * and repaints. rewardShown keeps the reward dialog and the completion report to once per activity
 * instance.
 */
package com.midero.homeschool.reading.ui.activity

import android.os.Bundle
import android.view.View
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.DefaultItemAnimator
import com.airbnb.lottie.LottieCompositionFactory
import com.midero.homeschool.BaseActivity
import com.midero.homeschool.R
import com.midero.homeschool.bindColor
import com.midero.homeschool.main.ui.fragment.RewardGotDialogFragment
import com.midero.homeschool.main.viewmodel.VipStudyViewModel
import com.midero.homeschool.reading.adapter.ReadListAdapter
import com.midero.homeschool.reading.viewmodel.ReadingViewModel
import com.midero.homeschool.util.ActivityNavigator
import com.midero.homeschool.util.RecyclerViewHelper
import com.midero.homeschool.util.StatusBarHelper
import com.midero.toolkit.util.dpToPx
import com.midero.toolkit.view.RectangleDrawable
import kotlinx.android.synthetic.main.activity_read_list.*

class ReadListActivity : BaseActivity() {
    // Stays null until the first successful fetch; setUpList checks it to choose between the
    // one-time RecyclerView setup and a plain data refresh.
    private var adapter: ReadListAdapter? = null
    private val readingViewModel: ReadingViewModel by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        ViewModelProviders.of(this).get(ReadingViewModel::class.java)
    }
    // Lives only in this field, so a recreated activity starts again at false.
    private var rewardShown = false
    // The empty defaults remain when the intent lacks the extra, and become null if the extra was
    // put as null.
    private var learningListId: String? = ""
    private var contentId: String? = ""
    val highlightColor by bindColor(R.color.vs_txt_yellow_block)

    private fun setUpList() {
        if (adapter == null) {
            val mAdapter = ReadListAdapter(this)
            adapter = mAdapter
            mAdapter.setData(readingViewModel.readList())
            lvContent.setHasFixedSize(true)
            lvContent.isNestedScrollingEnabled = false
            lvContent.layoutManager = RecyclerViewHelper.FullyLinearLayoutManager(this)
            lvContent.itemAnimator = DefaultItemAnimator()
            lvContent.adapter = adapter
        } else {
            adapter?.setData(readingViewModel.readList())
        }
    }

    // Picks one of three states. Content already marked complete shows the lit medal and nothing
    // else. All items studied, for example 5 of 5, lights the medal and, once, shows the reward
    // and reports completion. Otherwise, for example 3 of 5, it shows the grey medal with progress
    // 3 of max 5.
    private fun updateMedal() {
        if (VipStudyViewModel.current().curSelContent?.isStudyComplete == true) {
            progressMedal.visibility = View.INVISIBLE
            ivMedal.setImageResource(R.mipmap.medal_light)
        } else {
            // An empty list gives 0 == 0, so it takes the completed branch.
            if (countStudied() == readingViewModel.readList().size) {
                progressMedal.visibility = View.INVISIBLE
                ivMedal.setImageResource(R.mipmap.medal_light)
                if (!rewardShown) {
                    rewardShown = true
                    RewardGotDialogFragment.show(this)
                    //设置完结状态
                    VipStudyViewModel.reportStudyComplete(this, { })
                }
            } else {
                progressMedal.visibility = View.VISIBLE
                ivMedal.setImageResource(R.mipmap.medal_gray)
                progressMedal.setMaxProgress(readingViewModel.readList().size)
                progressMedal.setCurProgress(countStudied())
            }
        }
    }

    // Walks the whole list on each call, and updateMedal calls it up to twice per refresh.
    private fun countStudied(): Int {
        var sum = 0
        readingViewModel.readList().forEach {
            if (it.studied) {
                sum++
            }
        }
        return sum
    }

    private fun loadData() {
        if (intent.hasExtra("learning_list_id")) {
            learningListId = intent.getStringExtra("learning_list_id")
        }
        if (intent.hasExtra("content_id")) {
            contentId = intent.getStringExtra("content_id")
        }
        // Runs before every fetch, including the re-fetch from onRestart.
        resetState()
        readingViewModel.fetch(this, learningListId, contentId, {
            // A null, failed or empty response leaves the list and the medal as they were.
            if (it != null && it.isSuccess && it.getData() != null) {
                setUpList()
                updateMedal()
            }
        })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        setHeadBarVisible(false)
        StatusBarHelper.setTransparent(this)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_read_list)
        loadData()
    }

    // Runs after layout. It gives the hint a 24dp-radius background in the highlight colour, then
    // loads the owl animation and plays it once, since the repeat count is 0.
    override fun onGlobalLayoutComplete(rootView: View) {
        super.onGlobalLayoutComplete(rootView)
        RectangleDrawable.applyTo(
            hintTxtView,
            intArrayOf(highlightColor),
            dpToPx(this, 24F)
        )
        animView.setRepeatCount(0)
        LottieCompositionFactory.fromAsset(this, "AeAnimation/AniOwlwave.json")
            .addListener {
                animView.setComposition(it)
                animView.playAnimation()
            }
    }

    override fun onRestart() {
        super.onRestart()
        loadData()
    }

    companion object {
        /**
         * Its extra keys match the ones loadData reads. A null id is still stored, so hasExtra is
         * true and loadData sets the field to null.
         */
        fun start(
            activity: BaseActivity,
            learningListId: String?,
            contentId: String?
        ) {
            val bundle = Bundle()
            bundle.putString("learning_list_id", learningListId)
            bundle.putString("content_id", contentId)
            ActivityNavigator.startActivity(activity, ReadListActivity::class.java, bundle)
        }
    }
}

/*
 * Shows a slide-away board of recommended reading items. Their audio plays through one
 * AudioPlayController that this screen shares with the RecommendAdapter. onCreate wires the
 * sliding list and the read and change buttons, then loads recommendations for the current reading
 * item through ReadingViewModel.
 */
package com.midero.homeschool.reading.ui.activity

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.lifecycle.ViewModelProviders
import com.midero.homeschool.BaseBoardActivity
import com.midero.homeschool.R
import com.midero.homeschool.bindView
import com.midero.homeschool.main.viewmodel.VipStudyViewModel
import com.midero.homeschool.reading.adapter.RecommendAdapter
import com.midero.homeschool.reading.ui.AudioPlayController
import com.midero.homeschool.reading.viewmodel.ReadingViewModel
import com.midero.homeschool.view.AdmireListView
import com.midero.homeschool.view.SlidingView
import com.midero.toolkit.util.dpToPx
import com.midero.toolkit.view.RectangleDrawable

class ReadLikeListActivity : BaseBoardActivity() {
    private val readingViewModel by lazy {
        ViewModelProviders.of(this).get(ReadingViewModel::class.java)
    }
    val listView: AdmireListView by bindView<AdmireListView>(net.yiqijiao.ctb.R.id.listView)
    /**
     * The controller is handed to the adapter below, so list items and this screen drive the same
     * player.
     */
    private val audioPlayController = AudioPlayController(this)
    private val recommendAdapter = RecommendAdapter(audioPlayController)
    fun getRecommendAdapter() = recommendAdapter
    fun getAudioPlayController(): AudioPlayController = audioPlayController;

    val rootView: View by lazy {

        LayoutInflater.from(this).inflate(R.layout.activity_read_like_list, null, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(rootView)
        // Registering the controller lets ON_DESTROY release the player when the activity is
        // destroyed.
        lifecycle.addObserver(audioPlayController)
        findViewById<View>(R.id.dirListHeaderFlagView).apply {
            RectangleDrawable.applyTo(this, intArrayOf(Color.parseColor("#777B8B")), dpToPx(this@ReadLikeListActivity, 180f))
        }
        findViewById<SlidingView>(R.id.dirListView).let { slidingView ->
            slidingView.setScrollListener(object : SlidingView.ScrollListener {
                override fun onPositionChanged(deltaX: Int) {
                    // fully slid away: stop audio and close
                    if (slidingView.dragRange - deltaX == 0) {
                        // This sets the controller's destroyed flag, so the later lifecycle
                        // ON_DESTROY does nothing and no audio can start while the board closes.
                        audioPlayController.onDestroy()
                        closeBoard()
                    }
                }
            })
        }
        findViewById<TextView>(R.id.tvRead).setOnClickListener { onReadClick(this, it) }
        listView.adapter = recommendAdapter
        findViewById<TextView>(R.id.tvChange).setOnClickListener { onChangeClick(this, it) }
        loadData()
    }

    private fun loadData() {
        // Without a current readBean, the id falls back to an empty string.
        readingViewModel.loadRecommendList(this, ReadingViewModel.current().readBean?.id
                ?: "") { recommends ->
            if (recommends != null && recommends.size > 0) {
                findViewById<TextView>(R.id.tvChange).visibility = View.VISIBLE
                findViewById<TextView>(R.id.emptyHintView).visibility = View.GONE
                recommendAdapter.setItems(recommends)
                // The scroll to the top is posted 100 ms later rather than run at once.
                uiHandler().postDelayed({ listView.scrollToPosition(0) }, 100)

            }

        }
    }

    private fun onReadClick(activity: ReadLikeListActivity, view: View) {
        VipStudyViewModel.reportClick(activity,"我来读")
        ReadMainActivity.start(activity)
        activity.finish()
    }

    private fun onChangeClick(activity: ReadLikeListActivity, view: View) {
        // Stops the playing item and rewinds its animation before the list is replaced.
        activity.getAudioPlayController().release()
        activity.loadData()
    }


}

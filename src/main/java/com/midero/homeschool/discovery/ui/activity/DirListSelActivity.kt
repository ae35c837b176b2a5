/*
 * Shows a board-style catalog picker built from JSON that the caller passes in the intent. launch
 * puts the JSON under "__DATA". After global layout the activity parses it, turns the "catalogs"
 * array into adapter rows and scrolls the active catalog into view. The board closes when it is
 * dragged its full range, when the root view is tapped, or when a SelDirEvent is delivered on the
 * main thread.
 */
package com.midero.homeschool.discovery.ui.activity

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View

import event.SelDirEvent

import com.google.gson.JsonElement
import com.google.gson.JsonParser
import com.midero.homeschool.BaseActivity
import com.midero.homeschool.BaseBoardActivity
import com.midero.homeschool.R
import com.midero.homeschool.discovery.adapter.DirListAdapter
import com.midero.homeschool.discovery.bean.DirAdapterBean
import com.midero.homeschool.view.SlidingView
import com.midero.toolkit.util.dpToPx
import com.midero.toolkit.view.BoardShadowDrawable
import com.midero.toolkit.view.RectangleDrawable

import kotlinx.android.synthetic.main.activity_study_dir_list_sel.*

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class DirListSelActivity: BaseBoardActivity() {

    private val dirAdapter = DirListAdapter()

    /**
     * Set only in onGlobalLayoutComplete. buildDirList reads it with !!, so it must run after
     * parsing.
     */
    private var dirData: JsonElement? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_study_dir_list_sel)
        BoardShadowDrawable.applyTo(dirListHeaderView)
        RectangleDrawable.applyTo(dirListHeaderFlagView, intArrayOf(Color.parseColor("#777B8B")), dpToPx(180.0f))
        dirListContentView.adapter = dirAdapter

        dirListView.setScrollListener(object : SlidingView.ScrollListener {
            override fun onPositionChanged(distance: Int) {
                // Closes once the drag distance equals dragRange. For example, with dragRange 600
                // a distance of 600 gives 0 and closes the board.
                if (dirListView.dragRange - distance == 0) {
                    closeBoard()
                }
            }
        })
        boardRootView.setOnClickListener { finish() }
    }

    /**
     * Building here means dirListContentView has been laid out before the scroll offset later
     * reads its height.
     */
    override fun onGlobalLayoutComplete(rootView: View) {
        super.onGlobalLayoutComplete(rootView)
        val dirJson = intent.getStringExtra("__DATA")
        dirData = JsonParser().parse(dirJson)?.asJsonObject
        dirData?.takeIf { !it.isJsonNull }?.apply {
            buildDirList()
        }
    }

    /**
     * Clears the rows, then adds one row per catalog that is a leaf or at level 1, in array order.
     * Other catalogs are skipped. The last constructor argument is true unless online equals 2.
     */
    private fun buildDirList() {
        val curDirId: String
        val curSelPosition: Int
        dirAdapter.getDataList().clear()
        dirData!!.asJsonObject.let { dir ->
            curDirId = dir.get("activeCatalogId").asString
            curSelPosition = dir.get("catalogs").asJsonArray.let { catalogsArray ->
                var curSelIndex = 0
                catalogsArray.size().let { size ->
                    (0 until size).forEach { index ->
                        catalogsArray[index].asJsonObject.let { catalog ->
                            val id = catalog.get("_id").asString
                            val name = catalog.get("name").asString
                            val level = catalog.get("level").asInt
                            val isLeaf = catalog.get("isLeaf").asBoolean
                            val bought = catalog.get("bought").asBoolean
                            val online = catalog.get("online").asInt
                            val isCurDir = curDirId == id
                            val dirAdapterBean: DirAdapterBean?
                            when {
                                isLeaf -> {
                                    dirAdapterBean = DirAdapterBean(131072, id, name, isCurDir, bought, 2 != online)
                                }
                                1 == level -> {
                                    dirAdapterBean = DirAdapterBean(65536, id, name, isCurDir, bought, 2 != online)
                                }
                                else -> {
                                    dirAdapterBean = null
                                }
                            }
                            // Runs before the add, so the current row count is the index this
                            // catalog's row will take. For example, after two rows the active
                            // catalog lands at 2. If no id matches, the index stays 0.
                            if (isCurDir) {
                                curSelIndex = dirAdapter.getDataList().size
                            }
                            dirAdapterBean?.apply { dirAdapter.getDataList().add(this) }
                        }
                    }
                }
                curSelIndex
            }
        }
        dirAdapter.notifyDataSetChanged()
        // Waits 200 ms after the data change, then scrolls with an offset of half the list height
        // to place the active row near the middle.
        uiHandler().postDelayed({ dirListContentView.scrollToPositionWithOffset(curSelPosition, dirListContentView.height / 2) }, 200)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onSelDir(event: SelDirEvent) {
        finish()
    }

    companion object {
        fun launch(activity: BaseActivity, jsonData: String) {
            val bundle = Bundle()
            bundle.putString("__DATA", jsonData)
            val intent = Intent(activity, DirListSelActivity::class.java)
            intent.putExtras(bundle)
            activity.startActivity(intent)
        }
    }
}

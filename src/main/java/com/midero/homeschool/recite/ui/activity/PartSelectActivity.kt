/*
 * Lets the user choose which paragraphs of the current recitation text to recite, then saves the
 * choice and opens the recite screen. The paragraphs come from the shared
 * ReciteViewModel.currentData and are shown through PartSelectAdapter. The chosen positions are
 * gathered in selectedIndexes from two sources: per-item check callbacks from the adapter and the
 * "all" checkbox. Both sources keep the selection count label and the confirm button in step with
 * the selection. On confirm, the sorted positions are written back to currentData and this screen
 * finishes.
 */
package com.midero.homeschool.recite.ui.activity

import android.graphics.Color
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.MotionEvent
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import androidx.recyclerview.widget.DefaultItemAnimator
import com.midero.homeschool.BaseActivity
import com.midero.homeschool.R
import com.midero.homeschool.recite.model.PartBean
import com.midero.homeschool.recite.viewmodel.ReciteViewModel
import com.midero.homeschool.util.ActivityNavigator
import com.midero.homeschool.util.StatusBarHelper
import com.midero.homeschool.view.AdmireListView
import partselect.PartSelectAdapter

class PartSelectActivity : BaseActivity() {

    private var adapter: PartSelectAdapter? = null

    /**
     * Holds one PartBean per content string, in content order, so a position here matches an index
     * into contents.
     */
    private val parts: ArrayList<PartBean> = ArrayList()

    // Set only after the user touches the "all" box, so programmatic check changes are ignored
    private var selectAllEnabled = false

    /**
     * Zero-based positions of the checked items, in tick order until confirm sorts them.
     */
    private val selectedIndexes = ArrayList<Int>()

    companion object {
        // Opens the screen with an empty bundle, because everything it shows is read from
        // ReciteViewModel.currentData.
        fun start(activity: BaseActivity) {
            ActivityNavigator.startActivity(
                activity,
                PartSelectActivity::class.java,
                Bundle(),
                -1,
                clozeLastPage = false
            )
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_part_secect)
        setPageTitle("选择背诵段落")
        StatusBarHelper.setStatusBarColor(this, Color.parseColor("#FFFCF6"))
        baseHeadBarView()?.setBackgroundColor(Color.TRANSPARENT)

        bindReciteInfo()

        setupAdapter()

        // Acts only on user toggles. When code changes the box while selectAllEnabled is false,
        // the selection is left as it is.
        findViewById<CheckBox>(R.id.cbAll).setOnCheckedChangeListener { _, isChecked ->
            if (!selectAllEnabled) {
                return@setOnCheckedChangeListener
            }
            adapter?.setAllChecked(isChecked)
            if (isChecked) {
                selectedIndexes.clear()
                val count = ReciteViewModel.currentData.reciteBean?.contents?.size ?: 0
                // Fills positions from zero to count minus one, so four contents give [0, 1, 2,
                // 3]. A null or empty contents list leaves the selection empty.
                if (count > 0) {
                    var i = 0
                    do {
                        selectedIndexes.add(i++)
                    } while (i < count)
                }
                // The label uses the adapter's item count rather than selectedIndexes.size.
                showSelectCount(adapter?.itemCount ?: 0)
                findViewById<TextView>(R.id.tvOk).isEnabled = true
            } else {
                findViewById<TextView>(R.id.tvSelect).visibility = View.GONE
                selectedIndexes.clear()
                findViewById<TextView>(R.id.tvOk).isEnabled = false
            }
        }

        // Returning false leaves the touch to the checkbox's own handling. The click that follows
        // this ACTION_UP still toggles the box, now with selectAllEnabled set.
        findViewById<CheckBox>(R.id.cbAll).setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_UP) {
                selectAllEnabled = true
            }
            false
        }

        findViewById<TextView>(R.id.tvOk).setOnClickListener {
            ReciteViewModel.currentData.partList.clear()
            // Sorting puts the stored parts in text order whatever order the boxes were ticked in,
            // so ticking 3 then 0 stores [0, 3].
            selectedIndexes.sort()
            ReciteViewModel.currentData.partList.addAll(selectedIndexes)
            val reciteBean = ReciteViewModel.currentData.reciteBean
            val evaluate = reciteBean?.evaluate
            evaluate?.paragraph = selectedIndexes
            // currentData is filled in before the next screen is started.
            ReciteMainActivity.start(this)
            finish()
        }
    }

    private fun bindReciteInfo() {
        findViewById<TextView>(R.id.tvTitle).text = ReciteViewModel.currentData.reciteBean?.title
        findViewById<TextView>(R.id.tvAuthor).text = ReciteViewModel.currentData.reciteBean?.author
        // Runs before setupAdapter, which hands this filled list to the adapter.
        if (ReciteViewModel.currentData.reciteBean?.contents != null) {
            for (content in ReciteViewModel.currentData.reciteBean?.contents!!) {
                val bean = PartBean()
                bean.content = content
                parts.add(bean)
            }
        }
    }

    private fun setupAdapter() {
        // On a repeat call only the existing adapter is refreshed, so the listener and list view
        // are set up once.
        if (adapter == null) {
            adapter = PartSelectAdapter(this)
            adapter!!.setData(parts)
            adapter?.setOnItemCheckListener(object : PartSelectAdapter.OnItemCheckListener {
                override fun onCheckChanged(pos: Int, selected: Boolean) {
                    if (selected) {
                        selectedIndexes.add(pos)
                    } else {
                        // Unticking any item clears the all box. selectAllEnabled is reset first,
                        // so the box's listener returns early and the other selections are kept.
                        selectedIndexes.remove(pos)
                        selectAllEnabled = false
                        findViewById<CheckBox>(R.id.cbAll).isChecked = false
                    }
                    val selectedCount = selectedIndexes.size
                    if (selectedCount > 0) {
                        // Once every item is ticked, the all box is checked by code, which its
                        // listener ignores while selectAllEnabled is false. The adapter is then
                        // marked all-checked directly.
                        if (adapter != null && selectedCount == adapter!!.itemCount) {
                            findViewById<CheckBox>(R.id.cbAll).isChecked = true
                            adapter!!.setAllChecked(true)
                        }
                        findViewById<TextView>(R.id.tvOk).isEnabled = true
                        showSelectCount(selectedCount)
                    } else {
                        findViewById<TextView>(R.id.tvSelect).visibility = View.GONE
                        findViewById<TextView>(R.id.tvOk).isEnabled = false
                    }
                }
            }
            )
            findViewById<AdmireListView>(R.id.lvContent).setHasFixedSize(true)
            findViewById<AdmireListView>(R.id.lvContent).itemAnimator = DefaultItemAnimator()
            findViewById<AdmireListView>(R.id.lvContent).adapter = adapter
        } else {
            adapter?.notifyDataSetChanged()
        }
    }

    private fun showSelectCount(count: Int) {
        findViewById<TextView>(R.id.tvSelect).visibility = View.VISIBLE
        val s = String.format(getString(R.string.part_select_str), count)
        val builder = SpannableStringBuilder(s)
        // Colours the formatted string from its third character up to, but not including, its last
        // one, so the shape of part_select_str decides which text is highlighted.
        builder.setSpan(
            ForegroundColorSpan(Color.parseColor("#F49F45")),
            2,
            s.length - 1,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        findViewById<TextView>(R.id.tvSelect).text = builder
    }


}

/*
 * Lists the recite texts of one learning list and content, each marked recited or not, and opens
 * one for reciting. ReciteViewModel fetches and holds the list using the ids in the intent extras,
 * and the adapter reads it on each bind. A tap writes the text into the shared
 * ReciteViewModel.currentData and empties its picked paragraphs before the next screen starts, so
 * the later screens work from that shared state rather than from extras.
 */
package com.midero.homeschool.recite.ui.activity

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView
import com.midero.homeschool.BaseActivity
import com.midero.homeschool.R
import com.midero.homeschool.recite.model.ReciteBean
import com.midero.homeschool.recite.viewmodel.ReciteViewModel
import com.midero.homeschool.util.ActivityNavigator
import com.midero.homeschool.view.AdmireListView

/**
 * The recite texts of one content, with their progress; a text opens part select when it is recited by part, else
 * the recite screen. Reloads on return.
 */
class ReciteListActivity : BaseActivity() {
    /**
     * Lazy, so the ViewModel is looked up only once the activity is running; the adapter is built
     * with the object and reaches it only when the list asks for rows.
     */
    private val viewModel by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        ViewModelProviders.of(this).get(ReciteViewModel::class.java)
    }
    private val adapter = TextAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_recite_list)
        setPageTitle(getString(R.string.recite_list_hint))
        findViewById<AdmireListView>(R.id.lvContent).adapter = adapter
        loadData()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so that loadData reads the new extras' ids, not the ones the
        // activity started with.
        setIntent(intent)
        loadData()
    }

    override fun onRestart() {
        super.onRestart()
        // Reloads on return, so a text recited on a later screen shows its new state.
        loadData()
    }

    private fun loadData() {
        viewModel.loadReciteProgress(this, intent.getStringExtra("learning_list_id"), intent.getStringExtra("content_id")) {
            adapter.notifyDataSetChanged()
        }
    }

    private fun open(bean: ReciteBean) {
        // The shared state is written before the next screen starts; clearing partList drops any
        // paragraphs picked for an earlier text.
        ReciteViewModel.currentData.reciteBean = bean
        ReciteViewModel.currentData.partList.clear()
        if (bean.recite == "part") PartSelectActivity.start(this) else ReciteMainActivity.start(this)
    }

    private inner class TextAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun getItemCount(): Int = viewModel.reciteList().size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
            object : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_read_text, parent, false)) {}

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val bean = viewModel.reciteList()[position]
            // Numbering starts at 1: position 2 titled T shows "3. T", and a null title leaves
            // just the number.
            holder.itemView.findViewById<TextView>(R.id.tvTitle).text = "${position + 1}. ${bean.title ?: ""}"
            holder.itemView.findViewById<TextView>(R.id.tvState).setText(if (bean.recited) R.string.recited else R.string.not_recited)
            // Set on every bind because holders are reused; the listener captures this position's
            // bean.
            holder.itemView.setOnClickListener { open(bean) }
        }
    }

    companion object {
        fun start(activity: BaseActivity, listId: String?, contentId: String?) {
            val bundle = Bundle()
            bundle.putString("learning_list_id", listId)
            bundle.putString("content_id", contentId)
            ActivityNavigator.startActivity(activity, ReciteListActivity::class.java, bundle)
        }
    }
}

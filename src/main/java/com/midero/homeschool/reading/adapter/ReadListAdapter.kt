/*
 * Binds each ReadBean to a numbered row showing its studied state. setData swaps in the whole
 * list. A tap writes the text into ReadingViewModel.current() and then starts SampleReadActivity.
 */
package com.midero.homeschool.reading.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.midero.homeschool.BaseActivity
import com.midero.homeschool.R
import com.midero.homeschool.base.bindView
import com.midero.homeschool.reading.model.ReadBean
import com.midero.homeschool.reading.ui.activity.SampleReadActivity
import com.midero.homeschool.reading.viewmodel.ReadingViewModel

/** The texts of the reading list; a tap makes the text current and opens its sample reading. */
class ReadListAdapter(private val activity: BaseActivity) : RecyclerView.Adapter<ReadListAdapter.Holder>() {
    private var items: List<ReadBean> = emptyList()

    /**
     * The list reference is kept, not copied, and every row is rebound.
     */
    fun setData(list: List<ReadBean>) {
        items = list
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_read_text, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val item = items[position]
        // Numbers start at 1: position 0 titled "Spring" shows "1. Spring", and a null title shows
        // "1. ".
        holder.title.text = "${position + 1}. ${item.title ?: ""}"
        holder.state.setText(if (item.studied) R.string.read_studied else R.string.read_not_studied)
        holder.itemView.setOnClickListener {
            // The shared state is written before the activity starts, so it already holds this
            // text when the new screen is created.
            ReadingViewModel.current().readBean = item
            SampleReadActivity.start(activity)
        }
    }

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val title: TextView by bindView(R.id.tvTitle)
        val state: TextView by bindView(R.id.tvState)
    }
}

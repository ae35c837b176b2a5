/*
 * Binds catalog-board rows from dataList, and each row's type doubles as its view type. Every row
 * inflates the same TextView layout, so heading and leaf rows differ only by what is passed to
 * DirListRows.bind. dataList is handed out mutable through getDataList(), and nothing here
 * notifies the adapter when it changes.
 */
package com.midero.homeschool.discovery.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.midero.homeschool.R
import com.midero.homeschool.discovery.bean.DirAdapterBean
import com.midero.homeschool.main.adapter.DirListRows
import com.midero.homeschool.util.EventBus
import event.SelDirEvent

/**
 * Rows of the catalog board (65536 = level-1 heading, 131072 = leaf catalog); bought ones carry
 * "已购", offline ones are dimmed. A leaf that is online posts SelDirEvent.
 */
class DirListAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private val dataList: MutableList<DirAdapterBean> = ArrayList()

    fun getDataList() = dataList

    override fun getItemCount() = dataList.size

    override fun getItemViewType(position: Int) = dataList[position].type

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        object : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.view_item_dir, parent, false)) {}

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val bean = dataList[position]
        val view = holder.itemView as TextView
        // The heading flag is type 65536. Bought rows get the bought string as extra text and
        // others get null; the last flag is false for disabled rows.
        DirListRows.bind(view, bean.name, bean.type == 65536, bean.isCur,
            if (bean.bought) view.context.getString(R.string.bought_str) else null, !bean.disabled)
        // The listener is set or cleared on every bind, so a recycled holder never keeps the click
        // of an earlier row. Headings and disabled rows post nothing.
        holder.itemView.setOnClickListener(if (bean.type == 65536 || bean.disabled) null else View.OnClickListener { EventBus.post(SelDirEvent(bean.id)) })
    }
}

/*
 * Binds a favourite product to a row of the search-book layout. New click and long-click handlers
 * are set on every bind, and they hand the listener the bean captured at that bind.
 */
package com.midero.homeschool.main.adapter

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.midero.homeschool.R
import com.midero.homeschool.main.bean.OnlineBookBean
import com.midero.homeschool.view.AdmireImageView

/**
 * One row of the favourites list: cover, title, and the offline marker for products no longer on
 * sale.
 */
class CollectionBookListViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    interface OnCollectionItemListener {
        fun onItemClick(view: View, item: OnlineBookBean)
        fun onItemLongClick(view: View, item: OnlineBookBean): Boolean
    }

    private val coverView: AdmireImageView = itemView.findViewById(R.id.book_cover_view)
    private val nameView: TextView = itemView.findViewById(R.id.book_name_view)
    private val statusView: View = itemView.findViewById(R.id.book_status_view)

    fun bind(item: OnlineBookBean, listener: OnCollectionItemListener?) {
        coverView.setImage(item.basicInfo?.cover)
        nameView.text = item.basicInfo?.title
        // Any online value other than STATUS_ONLINE shows the marker. Unlike the search list, the
        // row stays enabled and undimmed.
        statusView.visibility = if (OnlineBookBean.STATUS_ONLINE == item.online) View.GONE else View.VISIBLE
        itemView.setOnClickListener { listener?.onItemClick(it, item) }
        // A missing listener leaves the long press unconsumed.
        itemView.setOnLongClickListener { listener?.onItemLongClick(it, item) ?: false }
    }
}

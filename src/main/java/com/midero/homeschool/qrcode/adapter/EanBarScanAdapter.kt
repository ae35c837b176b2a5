/*
 * Displays a flat list in which each EanBarResultItem's type field selects the row layout. The
 * adapter has no data setter: callers change the list it hands out, then call a notify method
 * themselves. Book rows look up the listener at tap time, so a listener set after binding still
 * applies.
 */
package com.midero.homeschool.qrcode.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.midero.homeschool.R
import com.midero.homeschool.main.bean.OnlineBookBean
import com.midero.homeschool.qrcode.bean.EanBarResultItem
import com.midero.homeschool.view.AdmireImageView

/**
 * Scan result list: section headers and book rows. The owner fills getItemList() and notifies;
 * a tap on a book row goes to the item click listener.
 */
class EanBarScanAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    interface OnItemClickListener {
        fun onItemClick(view: View, bean: OnlineBookBean)
    }

    private val itemList = ArrayList<EanBarResultItem>()
    private var listener: OnItemClickListener? = null

    fun getItemList(): MutableList<EanBarResultItem> = itemList

    fun setOnItemClickListener(listener: OnItemClickListener?) {
        this.listener = listener
    }

    override fun getItemCount(): Int = itemList.size

    /**
     * The item's type is the view type, so header rows and book rows are recycled separately.
     */
    override fun getItemViewType(position: Int): Int = itemList[position].type

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        // Only type 0 gives a header; every other type inflates a book row.
        return if (viewType == 0) {
            // The inflated root is cast to TextView, so the header layout's root must be one.
            HeaderHolder(inflater.inflate(R.layout.view_item_search_book_category_title, parent, false) as TextView)
        } else {
            BookHolder(inflater.inflate(R.layout.view_item_search_book, parent, false))
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = itemList[position]
        when (holder) {
            is HeaderHolder -> holder.title.text = item.name
            is BookHolder -> holder.bind(item.book)
        }
    }

    private class HeaderHolder(val title: TextView) : RecyclerView.ViewHolder(title)

    private inner class BookHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val coverView: AdmireImageView = itemView.findViewById(R.id.book_cover_view)
        private val nameView: TextView = itemView.findViewById(R.id.book_name_view)

        /**
         * The click listener is set on every bind because recycled holders show other books; a row
         * with no book ignores taps.
         */
        fun bind(book: OnlineBookBean?) {
            coverView.setImage(book?.basicInfo?.cover)
            nameView.text = book?.basicInfo?.title
            itemView.setOnClickListener { v -> book?.let { listener?.onItemClick(v, it) } }
        }
    }
}

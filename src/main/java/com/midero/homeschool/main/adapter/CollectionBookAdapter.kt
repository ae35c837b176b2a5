/*
 * Favourites are added one at a time after clearItems. Removal goes by position, so callers look
 * the position up with indexOfItem. Each cell gets the listener at bind time.
 */
package com.midero.homeschool.main.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.midero.homeschool.R
import com.midero.homeschool.main.bean.OnlineBookBean

/**
 * List of the user's favourite products.
 */
class CollectionBookAdapter : RecyclerView.Adapter<CollectionBookListViewHolder>() {
    private val items = ArrayList<OnlineBookBean>()
    private var listener: CollectionBookListViewHolder.OnCollectionItemListener? = null

    fun setOnItemListener(listener: CollectionBookListViewHolder.OnCollectionItemListener?) {
        this.listener = listener
    }

    fun clearItems() {
        items.clear()
        notifyDataSetChanged()
    }

    fun addItem(item: OnlineBookBean) {
        items.add(item)
        notifyItemInserted(items.size - 1)
    }

    /**
     * OnlineBookBean does not override equals, so only the same instance is found; the result is
     * -1 when the item is absent.
     */
    fun indexOfItem(item: OnlineBookBean): Int = items.indexOf(item)

    fun removeItem(index: Int) {
        // An index of -1 or past the end is ignored, so a miss from indexOfItem can be passed
        // straight in.
        if (index in items.indices) {
            items.removeAt(index)
            notifyItemRemoved(index)
        }
    }

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CollectionBookListViewHolder {
        return CollectionBookListViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.view_item_search_book, parent, false))
    }

    override fun onBindViewHolder(holder: CollectionBookListViewHolder, position: Int) {
        holder.bind(items[position], listener)
    }
}

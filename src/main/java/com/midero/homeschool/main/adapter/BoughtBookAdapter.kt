/*
 * Keeps its own copy of the items. setItems replaces them all and redraws everything, while
 * removeItem drops one with an item-removed notification. The listener is handed to each cell at
 * bind time, so a listener set later reaches only cells bound afterwards.
 */
package com.midero.homeschool.main.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.midero.homeschool.R
import com.midero.homeschool.main.bean.BoughtProductInfoBean

/**
 * Grid of purchased or recently used products.
 */
class BoughtBookAdapter : RecyclerView.Adapter<BoughtBookGridViewHolder>() {
    private val items = ArrayList<BoughtProductInfoBean.BoughtItemInfo>()
    private var listener: BoughtBookGridViewHolder.OnBoughtItemListener? = null

    fun setOnItemListener(listener: BoughtBookGridViewHolder.OnBoughtItemListener?) {
        this.listener = listener
    }

    fun setItems(list: List<BoughtProductInfoBean.BoughtItemInfo>) {
        items.clear()
        items.addAll(list)
        notifyDataSetChanged()
    }

    fun clearItems() {
        items.clear()
        notifyDataSetChanged()
    }

    fun removeItem(item: BoughtProductInfoBean.BoughtItemInfo) {
        // BoughtItemInfo does not override equals, so this finds the same instance only. An item
        // not in the list is ignored.
        val index = items.indexOf(item)
        if (index >= 0) {
            items.removeAt(index)
            notifyItemRemoved(index)
        }
    }

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BoughtBookGridViewHolder {
        return BoughtBookGridViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.view_item_bought_book, parent, false))
    }

    override fun onBindViewHolder(holder: BoughtBookGridViewHolder, position: Int) {
        holder.bind(items[position], listener)
    }
}

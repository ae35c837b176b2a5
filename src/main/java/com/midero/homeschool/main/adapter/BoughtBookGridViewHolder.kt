/*
 * Binds one purchased item to a grid cell and sets fresh click and long-click handlers on every
 * bind. The handlers read the holder's item field rather than the argument, so they pass the item
 * bound last.
 */
package com.midero.homeschool.main.adapter

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.midero.homeschool.R
import com.midero.homeschool.main.bean.BoughtProductInfoBean
import com.midero.homeschool.view.AdmireImageView

/**
 * One cell of the purchased / recently used grid: cover and title. Taps and long presses go to
 * the listener with the cell's item.
 */
class BoughtBookGridViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    interface OnBoughtItemListener {
        fun onItemClick(view: View, item: BoughtProductInfoBean.BoughtItemInfo?)
        fun onItemLongClick(view: View, item: BoughtProductInfoBean.BoughtItemInfo?): Boolean
    }

    private val coverView: AdmireImageView = itemView.findViewById(R.id.book_cover_view)
    private val nameView: TextView = itemView.findViewById(R.id.book_name_view)
    private var item: BoughtProductInfoBean.BoughtItemInfo? = null

    fun bind(item: BoughtProductInfoBean.BoughtItemInfo, listener: OnBoughtItemListener?) {
        this.item = item
        // A missing product or basic info gives a null cover and a null title.
        coverView.setImage(item.product?.basicInfo?.cover)
        nameView.text = item.product?.basicInfo?.title
        itemView.setOnClickListener { listener?.onItemClick(it, this.item) }
        // Without a listener a long press returns false and is not consumed.
        itemView.setOnLongClickListener { listener?.onItemLongClick(it, this.item) ?: false }
    }
}

/*
 * Shows a book's catalog as one list of unit headers and lessons, all in a single TextView layout
 * and told apart only by itemType. Units are bold, unindented and not clickable; lessons are
 * indented and report taps. setItems replaces the whole list and redraws it.
 */
package com.midero.homeschool.studytool.adapter

import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.midero.homeschool.R
import com.midero.homeschool.studytool.model.CCDirAdapterBean

/**
 * Catalog list of a Chinese-character book: unit headers and lessons; a tap on a lesson goes to
 * onItemClick(position, row).
 */
class CCDirListAdapter(private val onItemClick: (Int, CCDirAdapterBean) -> Unit) : RecyclerView.Adapter<CCDirListAdapter.Holder>() {
    private val items = ArrayList<CCDirAdapterBean>()

    class Holder(val title: TextView) : RecyclerView.ViewHolder(title)

    fun clear() {
        items.clear()
        notifyDataSetChanged()
    }

    fun setItems(list: List<CCDirAdapterBean>) {
        items.clear()
        items.addAll(list)
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = items.size

    /**
     * The row's itemType is used as the view type, with TYPE_UNIT for headers; both types inflate
     * the same layout.
     */
    override fun getItemViewType(position: Int): Int = items[position].itemType

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.view_item_cc_dir, parent, false) as TextView
        return Holder(view)
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val bean = items[position]
        holder.title.text = bean.catalog.name
        val isUnit = bean.itemType == TYPE_UNIT
        holder.title.setTypeface(null, if (isUnit) Typeface.BOLD else Typeface.NORMAL)
        // Lessons are indented by twice their top padding, so 8 px on top gives 16 px on the left.
        // The top padding is not changed here, so rebinding a recycled row gives the same indent.
        holder.title.setPadding(if (isUnit) 0 else holder.title.paddingTop * 2, holder.title.paddingTop, 0, holder.title.paddingBottom)
        if (isUnit) {
            // Cleared for units because a recycled holder may still carry a lesson's listener.
            holder.title.setOnClickListener(null)
        } else {
            // adapterPosition is read at tap time, so the position stays current even if rows
            // moved after binding.
            holder.title.setOnClickListener { onItemClick(holder.adapterPosition, bean) }
        }
    }

    companion object {
        const val TYPE_UNIT = 65536
    }
}

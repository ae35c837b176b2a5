package com.midero.homeschool.base

import android.view.View
import androidx.annotation.ColorRes
import androidx.annotation.IdRes
import androidx.annotation.StringRes
import androidx.recyclerview.widget.RecyclerView

/**
 * The lookup runs on the first access of the delegate and is then cached, so use it only after
 * itemView exists.
 */
fun <T: View> RecyclerView.ViewHolder.bindView(@IdRes res: Int): Lazy<T> {
    return lazy {
        itemView.findViewById<T>(res)
    }
}

fun  RecyclerView.ViewHolder.bindColor(@ColorRes res: Int): Lazy<Int> {
    return lazy {
        itemView.resources.getColor(res)
    }
}

fun  RecyclerView.ViewHolder.bindString(@StringRes res: Int): Lazy<String> {
    return lazy {
        itemView.resources.getString(res)
    }
}

/**
 * List item holder: taps on the item view go to onClick; onItemViewAttached runs when the item
 * view is attached to the window (called by AbstractItemAdapter).
 */
open class BaseViewHolder<T>(itemView: View) : RecyclerView.ViewHolder(itemView) {
    init {
        itemView.setOnClickListener { onClick(it) }
    }

    open fun onClick(view: View) {
    }

    open fun onItemViewAttached(itemView: View) {
    }
}

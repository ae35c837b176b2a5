package com.midero.homeschool.util

import android.content.Context
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * Scrolls a list so an item ends at the list's top. An item below the visible rows is first
 * scrolled into view; the scroll listener then moves it to the top.
 */
class RecyclerViewHelper {
    private var pendingIndex = -1

    fun createScrollListener(): RecyclerView.OnScrollListener {
        return object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                if (pendingIndex < 0) {
                    return
                }
                val lm = recyclerView.layoutManager as? LinearLayoutManager ?: return
                val n = pendingIndex - lm.findFirstVisibleItemPosition()
                pendingIndex = -1
                if (n in 0 until recyclerView.childCount) {
                    recyclerView.scrollBy(0, recyclerView.getChildAt(n).top)
                }
            }
        }
    }

    /** The index is clamped into the list (e.g. -1 scrolls to the first item). */
    fun scrollTo(recyclerView: RecyclerView, index: Int) {
        val lm = recyclerView.layoutManager as? LinearLayoutManager ?: return
        val count = recyclerView.adapter?.itemCount ?: 0
        if (count == 0) {
            return
        }
        val target = index.coerceIn(0, count - 1)
        val first = lm.findFirstVisibleItemPosition()
        val last = lm.findLastVisibleItemPosition()
        when {
            target <= first -> recyclerView.scrollToPosition(target)
            target <= last -> recyclerView.scrollBy(0, recyclerView.getChildAt(target - first).top)
            else -> {
                pendingIndex = target
                recyclerView.scrollToPosition(target)
            }
        }
    }

    /** Lays out all rows (no own scrolling), for a list inside a scroll view. */
    class FullyLinearLayoutManager(context: Context) : LinearLayoutManager(context) {
        override fun canScrollVertically(): Boolean = false
    }

    class FullyGridLayoutManager(context: Context, spanCount: Int) : GridLayoutManager(context, spanCount) {
        override fun canScrollVertically(): Boolean = false
    }
}

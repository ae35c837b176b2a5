/*
 * Keeps at most one CheckBox in childs checked when the boxes report their clicks through
 * clickListener, and tells which one is checked.
 */
package com.midero.homeschool.mediaplayer.utils

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.CheckBox
import java.util.LinkedList

class WrapCheckGroup: WordWrapView {
    /**
     * Starts empty; only boxes in this list are cleared by uncheckAll and searched by
     * getSelectedBox.
     */
    internal var childs: List<CheckBox> = LinkedList<CheckBox>()

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle)

    private fun uncheckAll() {
        for (item in childs) {
            if (item.isChecked) {
                item.isChecked = false
            }
        }
    }

    // Keeps at most one box checked: the clicked box keeps its new state, all others are cleared.
    private fun onChildClick(container: WrapCheckGroup, clickedView :View) {
        // Clicking the box that is already checked leaves it unchecked after uncheckAll, so then
        // no box is selected.
        val checked = (clickedView as CheckBox).isChecked
        container.uncheckAll()
        clickedView.isChecked = checked
    }

    var clickListener: View.OnClickListener = View.OnClickListener { onChildClick(this, it) }

    /**
     * Returns the first checked box in list order, or null when none is checked.
     */
    fun getSelectedBox(): CheckBox? {
        for (item in childs) {
            if (item.isChecked) {
                return item
            }
        }
        return null
    }
}

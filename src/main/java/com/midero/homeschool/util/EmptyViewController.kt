/*
 * Adds one inflated placeholder view to a given container and removes it again, with both
 * operations holding the instance lock. showEmptyView inflates only while no placeholder is held,
 * so repeat calls keep the first message, icon and click action until removeEmptyView clears it.
 * The attached flag records whether the view was added.
 */
package com.midero.homeschool.util

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.midero.homeschool.R

class EmptyViewController(private val container: ViewGroup?) {
    private var emptyView: View? = null

    /**
     * Volatile so that isAttached, which does not take the lock, sees the value last written under
     * it.
     */
    @Volatile
    private var attached: Boolean = false

    @Synchronized
    fun removeEmptyView() {
        // A null container makes removal a no-op.
        val parent = container ?: return
        try {
            // Exceptions are swallowed; if removeView throws, emptyView and attached keep their
            // old values.
            emptyView?.let { parent.removeView(it) }
            emptyView = null
            attached = false
        } catch (e: Exception) {
        }
    }

    fun isAttached(): Boolean{
        return attached
    }

    @Synchronized
    fun showEmptyView(message: String, showIcon: Boolean, clickAction: ClickAction? = null) {
        val parent = container ?: return
        if (emptyView == null) {
            val inflater = LayoutInflater.from(parent.context)
            // With attachToRoot false the new view itself is returned, and it is attached later by
            // addView.
            emptyView = inflater.inflate(R.layout.view_collection_bought_empty, parent, false)
            val goToDiscovery = emptyView!!.findViewById<View>(R.id.go_to_discovery)
            // Without an action the button is hidden, so the placeholder offers no navigation.
            if (clickAction == null) {
                goToDiscovery.visibility = View.GONE
            } else {
                goToDiscovery.setOnClickListener {
                    clickAction.onClick()
                }
            }
            emptyView!!.findViewById<TextView>(R.id.tv_empty_msg).text = message
            emptyView!!.findViewById<View>(R.id.empty_icon).visibility = if (showIcon) {
                View.VISIBLE
            } else {
                View.GONE
            }
            parent.addView(emptyView)
            attached = true
        }
    }

    interface ClickAction{
        fun onClick()
    }
}

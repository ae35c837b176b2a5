/*
 * Tab view for the bottom bar that stacks an icon above an 11sp title and switches icon and text
 * colour on setSelected. The tab id travels in distinctId, so code can find a tab by id rather
 * than by position. createTab builds a tab around this view with a tag, and addTab appends it to
 * the layout.
 */
package com.midero.homeschool.main.ui.view

import android.content.Context
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.google.android.material.tabs.TabLayout
import com.midero.homeschool.R

/**
 * Bottom-bar tab: icon over title. [icons] holds the unselected and the selected icon; the tab id
 * is kept in [distinctId].
 */
class TabView(context: Context, val distinctId: Int, title: String, private val icons: IntArray) :
    LinearLayout(context) {

    val iconView = ImageView(context)
    val titleView = TextView(context)

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER
        addView(iconView, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        titleView.text = title
        titleView.textSize = 11f
        addView(titleView, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        // Starts in the unselected look until setSelected is called.
        updateState(false)
    }

    override fun setSelected(selected: Boolean) {
        super.setSelected(selected)
        updateState(selected)
    }

    private fun updateState(selected: Boolean) {
        // icons must hold at least two entries, index 0 unselected and 1 selected. A shorter array
        // throws here, already during construction.
        iconView.setImageResource(icons[if (selected) 1 else 0])
        titleView.setTextColor(
            ContextCompat.getColor(
                context,
                if (selected) R.color.tab_text_selected else R.color.tab_text_normal
            )
        )
    }

    companion object {
        fun createTab(
            tabLayout: TabLayout,
            id: Int,
            title: String,
            icons: IntArray,
            tag: Any?
        ): TabLayout.Tab {
            val tabView = TabView(tabLayout.context, id, title, icons)
            // The tab is not added to the layout here; addTab does that, and tabs appear in the
            // order they are added.
            return tabLayout.newTab().setCustomView(tabView).setTag(tag)
        }

        fun addTab(tabLayout: TabLayout, tab: TabLayout.Tab) {
            tabLayout.addTab(tab)
        }
    }
}

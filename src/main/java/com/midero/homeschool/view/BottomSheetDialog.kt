/*
 * Builds a bottom action sheet as a dialog fragment: callers get one from newInstance, add item
 * rows and a cancel row, then show it. When the view is created, each item inflates its own
 * TextView row into the items container in the order added, and the cancel item fills its own
 * container, which is hidden when there is none. onStart stretches the window to full width and
 * pins it to the bottom. Items must be added before the view is created, since onCreateView reads
 * the lists only then.
 */
package com.midero.homeschool.view

import android.app.Dialog
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.LayoutRes
import androidx.fragment.app.DialogFragment
import com.midero.homeschool.BaseActivity
import com.midero.homeschool.R

/**
 * Action sheet at the bottom of the screen: one row per added item, then the cancel row. The
 * layout must hold a LinearLayout bottomSheetItems and a LinearLayout bottomSheetCancel.
 */
class BottomSheetDialog : DialogFragment() {
    @LayoutRes
    private var layoutId = R.layout.view_bottom_sheet_dialog
    /**
     * Rows in the order addItem received them; adding the same item twice builds two rows.
     */
    private val items = ArrayList<BottomSheetItem<*>>()
    private var cancelItem: BottomSheetItem<*>? = null

    fun addItem(item: BottomSheetItem<*>) {
        items.add(item)
    }

    fun setCancelItem(item: BottomSheetItem<*>) {
        cancelItem = item
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Uses the app's dialog theme, and a tap outside the sheet cancels it.
        val dialog = Dialog(requireContext(), R.style.Theme_dialog)
        dialog.setCanceledOnTouchOutside(true)
        return dialog
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(layoutId, container, false)
        val itemsLayout = view.findViewById<LinearLayout>(R.id.bottomSheetItems)
        items.forEach { itemsLayout.addView(it.createView(inflater, itemsLayout)) }
        val cancelLayout = view.findViewById<LinearLayout>(R.id.bottomSheetCancel)
        cancelItem?.let { cancelLayout.addView(it.createView(inflater, cancelLayout)) }
        cancelLayout.visibility = if (cancelItem == null) View.GONE else View.VISIBLE
        return view
    }

    override fun onStart() {
        super.onStart()
        dialog?.window?.apply {
            // Full width with wrapped height, anchored to the bottom edge of the screen.
            setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            setGravity(Gravity.BOTTOM)
        }
    }

    /** One row: text (with optional colour and start icon); a tap calls onClick with the item's data. */
    abstract class BottomSheetItem<T> {
        private var text: String? = null
        private var icon: Drawable? = null
        private var data: T? = null
        private var textColor: Int? = null

        abstract fun onClick(data: T?)

        fun setText(text: String) {
            this.text = text
        }

        fun setIcon(icon: Drawable?) {
            this.icon = icon
        }

        fun setData(data: T?) {
            this.data = data
        }

        fun setTextColor(color: Int) {
            textColor = color
        }

        internal fun createView(inflater: LayoutInflater, parent: ViewGroup): View {
            // The item layout's root must be a TextView or this cast throws.
            val view = inflater.inflate(R.layout.view_bottom_sheet_item, parent, false) as TextView
            view.text = text
            textColor?.let { view.setTextColor(it) }
            icon?.let {
                // setCompoundDrawables draws nothing without bounds, so the icon is sized to its
                // intrinsic width and height first.
                it.setBounds(0, 0, it.intrinsicWidth, it.intrinsicHeight)
                view.setCompoundDrawables(it, null, null, null)
            }
            // Reads data when the row is tapped, so a later setData still reaches a row already
            // shown; with no data set, onClick gets null.
            view.setOnClickListener { onClick(data) }
            return view
        }
    }

    companion object {
        @JvmStatic
        @JvmOverloads
        fun newInstance(activity: BaseActivity, @LayoutRes layout: Int = R.layout.view_bottom_sheet_dialog): BottomSheetDialog {
            val dialog = BottomSheetDialog()
            dialog.layoutId = layout
            return dialog
        }
    }
}

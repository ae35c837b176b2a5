/*
 * Shows text options as check boxes in a RecyclerView and reports taps to one listener.
 * setOptionList replaces the list, marks preselected options and redraws, and each bind copies
 * text and checked state from the option to its box. isMutiSelect is read on each tap, so changing
 * it affects later taps without a rebind.
 */
package com.midero.homeschool.user.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import androidx.recyclerview.widget.RecyclerView
import com.midero.homeschool.BaseActivity
import com.midero.homeschool.R
import com.midero.toolkit.view.BaseRecyclerView.SelectOption

/**
 * One check box per option (its text). Options preselected (selected) start checked. In single
 * mode a tap always checks; in multi mode it toggles. Each tap is reported with the new state.
 */
class OptionListAdapter(private val activity: BaseActivity) : RecyclerView.Adapter<OptionListAdapter.TagViewHolder>() {
    interface OptionSelectListener {
        fun onSelected(isChecked: Boolean, position: Int)
    }

    private var optionList: List<SelectOption<String, Boolean>> = ArrayList()
    var isMutiSelect = false
    private var listener: OptionSelectListener? = null

    fun setOptionList(list: List<SelectOption<String, Boolean>>) {
        optionList = list
        for (option in list) {
            // Only selected == true sets checked. False or null leave checked as it was, and the
            // options are changed inside the list the caller passed.
            if (option.selected == true) option.checked = true
        }
        notifyDataSetChanged()
    }

    fun setOptSelectListener(listener: OptionSelectListener?) {
        this.listener = listener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TagViewHolder {
        return TagViewHolder(LayoutInflater.from(activity).inflate(R.layout.item_select_option, parent, false))
    }

    override fun onBindViewHolder(holder: TagViewHolder, position: Int) {
        val option = optionList[position]
        holder.checkBox.text = option.text
        holder.checkBox.isChecked = option.checked
        holder.checkBox.setOnClickListener {
            // The position is read at tap time because the bound position may have moved since
            // binding. NO_POSITION, e.g. during a removal, drops the tap.
            val pos = holder.adapterPosition
            if (pos == RecyclerView.NO_POSITION) return@setOnClickListener
            // The box has already toggled itself by the time this listener runs. Single mode
            // forces true: tapping a checked box toggles it off, this line sets it back, and the
            // listener gets (true, pos).
            val checked = if (isMutiSelect) holder.checkBox.isChecked else true
            holder.checkBox.isChecked = checked
            listener?.onSelected(checked, pos)
        }
    }

    override fun getItemCount(): Int {
        return optionList.size
    }

    class TagViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val checkBox: CheckBox = itemView.findViewById(R.id.cbOption)
    }
}

/*
 * Applies a subject picked in the subject dialog to the save screen by finding the SubjectEnum
 * whose index equals the option id, showing the option's label and re-checking the OK button.
 * Multi-select is ignored and a null option changes nothing.
 */
package com.midero.homeschool.discovery.ui.activity

import android.widget.TextView
import com.midero.homeschool.R
import com.midero.homeschool.user.SubjectEnum
import com.midero.homeschool.view.SelectDialogView
import com.midero.toolkit.view.BaseRecyclerView

internal class SubjectSelectListener(private val activity: SaveWrongTopicActivity) : SelectDialogView.SelectDialogListener() {

    override fun onMultiSelect(options: ArrayList<BaseRecyclerView.SelectOption<String, Boolean>>?) {

    }

    /**
     * The option's id is the subject index and its text the label shown. The OK state is refreshed afterwards.
     */
    override fun onSelect(option: BaseRecyclerView.SelectOption<String, Boolean>?) {
        val selectOption = option ?: return
        // An id that matches no index gives a null subject, so OK stays disabled while the label
        // still shows the option text.
        this@SubjectSelectListener.activity.subject = SubjectEnum.values().firstOrNull { it.index == selectOption.id }
        val selSubjectView = this@SubjectSelectListener.activity.findViewById<TextView>(R.id.selSubjectView)
        selSubjectView.setText(selectOption.text)
        this@SubjectSelectListener.activity.updateOkButton()
    }
}

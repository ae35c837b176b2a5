package com.midero.homeschool.discovery.ui.activity

import android.widget.TextView
import com.midero.homeschool.R
import com.midero.homeschool.user.SubjectEnum
import com.midero.homeschool.view.SelectDialogView
import com.midero.toolkit.view.BaseRecyclerView

internal class SubjectSelectListener(private val activity: SaveWrongTopicActivity) : SelectDialogView.SelectListener() {

    override fun onOptionsChanged(options: ArrayList<BaseRecyclerView.SelectOption<String?, Boolean?>?>) {

    }

    /**
     * Option value is the subject index passed to SubjectEnum.fromIndex and id is the label shown.
     * A null option or value throws. The OK state is refreshed afterwards.
     */
    override fun onSelected(selectOption: BaseRecyclerView.SelectOption<String?, Boolean?>?) {
        val subjectidx = selectOption?.value!!
        this@SubjectSelectListener.activity.subject = SubjectEnum.fromIndex(subjectidx)
        val selSubjectView = this@SubjectSelectListener.activity.findViewById<TextView>(R.id.selSubjectView)
        selSubjectView.setText(selectOption.id)
        this@SubjectSelectListener.activity.updateOkButton()
    }
}

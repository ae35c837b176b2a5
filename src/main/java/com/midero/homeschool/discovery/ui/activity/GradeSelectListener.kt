package com.midero.homeschool.discovery.ui.activity

import android.widget.TextView
import com.midero.homeschool.R
import com.midero.homeschool.user.GradeEnum
import com.midero.homeschool.view.SelectDialogView
import com.midero.toolkit.view.BaseRecyclerView

internal class GradeSelectListener(private val activity: SaveWrongTopicActivity) : SelectDialogView.SelectListener() {

    override fun onOptionsChanged(options: ArrayList<BaseRecyclerView.SelectOption<String?, Boolean?>?>) {

    }

    /**
     * Option value is the grade passed to GradeEnum.fromGrade and id is the label shown. A null
     * option or value throws.
     */
    override fun onSelected(selectOption: BaseRecyclerView.SelectOption<String?, Boolean?>?) {
        val grade = selectOption?.value!!
        this@GradeSelectListener.activity.grade = GradeEnum.fromGrade(grade)
        val selGradeView = this@GradeSelectListener.activity.findViewById<TextView>(R.id.selGradeView)
        selGradeView.setText(selectOption.id)
        this@GradeSelectListener.activity.updateOkButton()
    }
}

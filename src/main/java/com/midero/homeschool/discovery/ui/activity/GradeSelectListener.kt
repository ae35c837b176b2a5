/*
 * Applies a grade picked in the grade dialog to the save screen: it stores the matching GradeEnum
 * on the activity, shows the option's label in selGradeView and re-checks whether OK may be
 * enabled. Multi-select is ignored, and a null option leaves everything unchanged.
 */
package com.midero.homeschool.discovery.ui.activity

import android.widget.TextView
import com.midero.homeschool.R
import com.midero.homeschool.user.GradeEnum
import com.midero.homeschool.view.SelectDialogView
import com.midero.toolkit.view.BaseRecyclerView

internal class GradeSelectListener(private val activity: SaveWrongTopicActivity) : SelectDialogView.SelectDialogListener() {

    override fun onMultiSelect(options: ArrayList<BaseRecyclerView.SelectOption<String, Boolean>>?) {

    }

    /**
     * The option's id is the grade passed to GradeEnum.fromGrade and its text the label shown.
     */
    override fun onSelect(option: BaseRecyclerView.SelectOption<String, Boolean>?) {
        val selectOption = option ?: return
        // fromGrade may yield null here, which leaves the OK button disabled even though the label
        // below still shows the option text.
        this@GradeSelectListener.activity.grade = GradeEnum.fromGrade(selectOption.id)
        val selGradeView = this@GradeSelectListener.activity.findViewById<TextView>(R.id.selGradeView)
        selGradeView.setText(selectOption.text)
        this@GradeSelectListener.activity.updateOkButton()
    }
}

/*
 * Builds and shows single-select dialogs for grade and subject, with one option per enum constant
 * in declaration order. The option matching the caller's current value is preselected.
 * showGradeDialog returns its dialog so a caller can track and clear it. showSubjectDialog returns
 * nothing.
 */
package com.midero.homeschool.user

import com.midero.homeschool.BaseActivity
import com.midero.homeschool.R
import com.midero.homeschool.view.SelectDialogView
import com.midero.toolkit.view.BaseRecyclerView.SelectOption

object GradeSubjectDialogs {
    /**
     * Each option's id is the grade number and its text is gradeInfo. A currentGrade that matches
     * no constant leaves every option unselected.
     */
    private fun buildGradeOptions(currentGrade: Int): ArrayList<SelectOption<String, Boolean>> {
        val list = ArrayList<SelectOption<String, Boolean>>()
        for (gradeEnum in GradeEnum.values()) {
            val go = SelectOption<String, Boolean>()
            go.setId(gradeEnum.grade)
            go.setText(gradeEnum.gradeInfo)
            go.setSelected(currentGrade == gradeEnum.grade)
            list.add(go)
        }
        return list
    }

    /**
     * This mirrors buildGradeOptions, using the subject index as id and subjectName as text.
     */
    private fun buildSubjectOptions(currentSubject: Int): ArrayList<SelectOption<String, Boolean>> {
        val list = ArrayList<SelectOption<String, Boolean>>()
        for (subjectEnum in SubjectEnum.values()) {
            val go = SelectOption<String, Boolean>()
            go.setId(subjectEnum.index)
            go.setText(subjectEnum.subjectName)
            go.setSelected(currentSubject == subjectEnum.index)
            list.add(go)
        }
        return list
    }

    fun showGradeDialog(
        activity: BaseActivity,
        currentGrade: Int,
        cancelable: Boolean = true,
        selectListener: SelectDialogView.SelectDialogListener
    ): SelectDialogView {
        val dialog = SelectDialogView.create(activity)
        dialog.setOptionName(activity.getString(R.string.str_class))
        dialog.setMultiSelect(false)
        dialog.setOptions(buildGradeOptions(currentGrade))
        dialog.setSelectListener(selectListener)
        // One flag drives back-press cancel, outside-touch cancel and the close button together,
        // so they never disagree.
        dialog.setCancelable(cancelable)
        dialog.setTouchOutsideCancelable(cancelable)
        if (!cancelable) {
            // With cancelling disabled, hiding the close button removes the remaining visible way
            // to leave without choosing.
            dialog.hideCloseButton()
        }
        dialog.show(activity.supportFragmentManager, null)
        return dialog
    }

    /**
     * Cancel behaviour is left at SelectDialogView's defaults.
     */
    fun showSubjectDialog(activity: BaseActivity, currentSubject: Int, selectListener: SelectDialogView.SelectDialogListener) {
        val dialog = SelectDialogView.create(activity)
        dialog.setOptionName(activity.getString(R.string.sel_subject_str))
        dialog.setMultiSelect(false)
        dialog.setOptions(buildSubjectOptions(currentSubject))
        dialog.setSelectListener(selectListener)
        dialog.show(activity.supportFragmentManager, null)
    }
}

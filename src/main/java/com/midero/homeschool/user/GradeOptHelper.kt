/*
 * Shows a grade-picking dialog and saves the picked grade. A logged-in user's grade goes through
 * UserBiz; otherwise it is stored in preferences. Either way a GradeEvent is posted and the queued
 * completion callbacks then run. While a dialog from this helper is open, further changeGrade
 * calls only add their callback to that dialog's list. The lock guards the dialog and list fields,
 * and onDismiss clears dialog so the next call opens a new one.
 */
package com.midero.homeschool.user

import android.content.DialogInterface
import com.midero.homeschool.BaseActivity
import com.midero.homeschool.util.EventBus
import com.midero.homeschool.view.SelectDialogView
import com.midero.toolkit.view.BaseRecyclerView
import event.GradeEvent
import prefs.PreferenceStore

class GradeOptHelper {
    private val lock = Any()
    var dialog: SelectDialogView? = null

    private var completeCallbacks = ArrayList<(() -> Unit)>()

    fun changeGrade(activity: BaseActivity, currentGrade: Int = 0, complete: (() -> Unit)) {
        // A valid grade saved for the user overrides the passed currentGrade, so passing 0 still
        // preselects a valid stored grade.
        var tmpCurrentGrade = currentGrade
        val grade = UserBiz.getInstance().getGrade(activity)
        if (GradeEnum.isValidGrade(grade)) {
            tmpCurrentGrade = grade
        }

        synchronized(lock) {
            if (dialog == null) {
                // Each dialog gets its own list, so it runs only the callbacks gathered while it
                // was open, and an earlier dialog whose update is still pending keeps its own.
                completeCallbacks = arrayListOf(complete)
                val callbacks = completeCallbacks

                val runCallbacks: (() -> Unit) = {
                    callbacks.forEach {
                        it.invoke()
                    }
                }

                // The dialog is cancelable only when a valid grade is already known, so a user
                // with no grade must pick one.
                dialog = GradeSubjectDialogs.showGradeDialog(activity, tmpCurrentGrade, GradeEnum.isValidGrade(tmpCurrentGrade), object :
                    SelectDialogView.SelectDialogListener() {
                    override fun onSelect(option: BaseRecyclerView.SelectOption<String, Boolean>?) {
                        // The option id is the grade number that buildGradeOptions set from
                        // GradeEnum.
                        val grade = option?.getId()!!
                        if (UserBiz.getInstance().isLoggedIn()) {
                            activity.showLoading()
                            // The event and callbacks wait for modifyUserGrade's completion
                            // lambda, and loading stays visible until it runs.
                            UserBiz.getInstance().modifyUserGrade(activity, grade) {
                                activity.hideLoading()
                                EventBus.post(GradeEvent(grade))
                                runCallbacks.invoke()
                            }
                        } else {
                            PreferenceStore.putInt(activity, "USER_SEL_GRADE", grade, "GLOBAL_USER_SETTING")
                            EventBus.post(GradeEvent(grade))
                            runCallbacks.invoke()
                        }
                    }

                    override fun onDismiss(dialog: DialogInterface) {
                        this@GradeOptHelper.dialog = null
                    }

                    override fun onMultiSelect(options: ArrayList<BaseRecyclerView.SelectOption<String, Boolean>>?) {
                    }
                })
            } else {
                // This appends to the list captured by the open dialog's runCallbacks, so the
                // callback runs when that dialog's selection completes.
                completeCallbacks += complete
            }
        }
    }

    companion object {
        // True for a valid grade that lies outside PRIMARY7..SENIOR3
        fun isGradeSelectable(grade: Int): Boolean{
            if(GradeEnum.isValidGrade(grade) && (grade > GradeEnum.SENIOR3.grade || GradeEnum.PRIMARY7.grade > grade))return true
            return false
        }
    }
}

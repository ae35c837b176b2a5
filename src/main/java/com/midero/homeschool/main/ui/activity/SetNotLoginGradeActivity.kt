/*
 * Lets a user who is not logged in pick one grade from twelve check boxes, then saves it and tells
 * the rest of the app. onCreate labels each box with a GradeEnum's gradeInfo, gives it an
 * unselected background and sends every click to onGradeClick. onGradeClick keeps at most one box
 * checked, maps its text back to a grade, and enables the continue button only while a grade is
 * held. Continue stores the grade in preferences, posts a LoginSuccessEvent, finishes, then posts
 * a GradeEvent and tracks the tap. Key presses are swallowed, and the screen opens and closes with
 * the "none" animation.
 */
package com.midero.homeschool.main.ui.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.widget.CheckBox
import com.midero.homeschool.BaseActivity
import com.midero.homeschool.R
import com.midero.homeschool.main.ui.view.CheckBoxBackgroundDrawable
import com.midero.homeschool.system.EventTracker
import com.midero.homeschool.user.GradeEnum
import com.midero.homeschool.util.EventBus
import com.midero.toolkit.util.singleClick
import event.GradeEvent
import events.LoginSuccessEvent
import prefs.PreferenceStore
import app.viewbinding.ActivitySetNotLoginGradeBinding

/**
 * 未登录学生选择年级
 */
class SetNotLoginGradeActivity : BaseActivity() {

    /**
     * Null until a box is checked; onGradeClick fills it from the checked box's text, not from
     * which box it is.
     */
    private var selectedGrade : GradeEnum? = null

    /**
     * Remembers the checked box so that checking another one can uncheck it.
     */
    private var selectedBox : CheckBox? = null

    private val bindingLazy = lazy {
        ActivitySetNotLoginGradeBinding.inflate(layoutInflater)
    }
    val binding by bindingLazy

    /**
     * One listener is shared by all twelve boxes; onGradeClick tells them apart by the view passed
     * in.
     */
    private val gradeClickListener = View.OnClickListener {
        this.onGradeClick(it)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        setHeadBarVisible(false)
        overridePendingTransition(R.anim.none, R.anim.none)
        super.onCreate(savedInstanceState)
        setContentView(binding.root)
        // Labels must equal gradeInfo exactly, because onGradeClick turns the text back into a
        // grade with GradeEnum.fromGradeInfo.
        binding.cbGrade1.text = GradeEnum.PRIMARY1.gradeInfo
        binding.cbGrade2.text = GradeEnum.PRIMARY2.gradeInfo
        binding.cbGrade3.text = GradeEnum.PRIMARY3.gradeInfo
        binding.cbGrade4.text = GradeEnum.PRIMARY4.gradeInfo
        binding.cbGrade5.text = GradeEnum.PRIMARY5.gradeInfo
        binding.cbGrade6.text = GradeEnum.PRIMARY6.gradeInfo
        binding.cbGrade7.text = GradeEnum.PRIMARY7.gradeInfo
        binding.cbGrade8.text = GradeEnum.PRIMARY8.gradeInfo
        binding.cbGrade9.text = GradeEnum.PRIMARY9.gradeInfo
        binding.cbGrade10.text = GradeEnum.SENIOR1.gradeInfo
        binding.cbGrade11.text = GradeEnum.SENIOR2.gradeInfo
        binding.cbGrade12.text = GradeEnum.SENIOR3.gradeInfo
        // Every box starts with the unselected background, since the selected flag defaults to
        // false.
        setItemBackground(binding.cbGrade1)
        setItemBackground(binding.cbGrade2)
        setItemBackground(binding.cbGrade3)
        setItemBackground(binding.cbGrade4)
        setItemBackground(binding.cbGrade5)
        setItemBackground(binding.cbGrade6)
        setItemBackground(binding.cbGrade7)
        setItemBackground(binding.cbGrade8)
        setItemBackground(binding.cbGrade9)
        setItemBackground(binding.cbGrade10)
        setItemBackground(binding.cbGrade11)
        setItemBackground(binding.cbGrade12)
        binding.cbGrade1.setOnClickListener(gradeClickListener)
        binding.cbGrade2.setOnClickListener(gradeClickListener)
        binding.cbGrade3.setOnClickListener(gradeClickListener)
        binding.cbGrade4.setOnClickListener(gradeClickListener)
        binding.cbGrade5.setOnClickListener(gradeClickListener)
        binding.cbGrade6.setOnClickListener(gradeClickListener)
        binding.cbGrade7.setOnClickListener(gradeClickListener)
        binding.cbGrade8.setOnClickListener(gradeClickListener)
        binding.cbGrade9.setOnClickListener(gradeClickListener)
        binding.cbGrade10.setOnClickListener(gradeClickListener)
        binding.cbGrade11.setOnClickListener(gradeClickListener)
        binding.cbGrade12.setOnClickListener(gradeClickListener)
        // The !! depends on onGradeClick enabling this button only while selectedGrade is
        // non-null.
        binding.btnContinueView.singleClick {
            val grade = selectedGrade!!.grade
            // Saved as an int under USER_SEL_GRADE in the GLOBAL_USER_SETTING store.
            PreferenceStore.putInt(this, "USER_SEL_GRADE", grade, "GLOBAL_USER_SETTING")
            EventBus.post(LoginSuccessEvent())
            finish()
            // Posted after finish(), so subscribers get the grade once this screen is closing.
            EventBus.post(GradeEvent(grade))
            EventTracker.track(this, "grade_continue")
        }
    }

    /**
     * super.onKeyDown is never called, so the activity's default key handling never runs.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Every key event is consumed
        return true
    }

    override fun goBack() {
        finish()
    }

    /**
     * Every way out, including goBack and the continue button, ends here, so each close skips the
     * exit animation.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.none, R.anim.none)
    }

    /**
     * Each call builds a new drawable for the given view, so no two boxes share a background
     * instance.
     */
    private fun setItemBackground(v: View, selected: Boolean = false) {
        v.background = CheckBoxBackgroundDrawable(this, selected)
    }

    /**
     * Runs after the CheckBox has toggled itself, so isChecked is the new state. Example: with the
     * third box checked, tapping the fifth unchecks the third and selects the fifth's grade.
     * Tapping the fifth again clears both fields and disables continue.
     */
    private fun onGradeClick(v: View) {
        v as CheckBox
        if (v.isChecked) {
            // Setting isChecked in code does not fire the click listener, so this does not
            // re-enter onGradeClick.
            selectedBox?.isChecked = false
            selectedBox = v
            selectedGrade = GradeEnum.fromGradeInfo(v.text.toString())
        } else {
            selectedBox = null
            selectedGrade = null
        }
        binding.btnContinueView.isEnabled = selectedGrade != null
    }

    companion object {
        /**
         * Opens the screen with no extras.
         */
        fun start(activity: Activity) {
            activity.startActivity(Intent(activity, SetNotLoginGradeActivity::class.java))
        }
    }

}

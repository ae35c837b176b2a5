/*
 * Grid of textbooks for the subject of SubjectEditionSettingActivity's current theme. Choosing to
 * show editions swaps in SubjectEditionFragment2 on the activity's fragment manager.
 */
package com.midero.homeschool.main.ui.activity

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentTransaction
import com.midero.homeschool.R
import com.midero.homeschool.main.ui.SubjectTheme
import com.midero.homeschool.main.ui.fragment.SubjectEditionGridFragment

class SubjectEditionGridFragment2 : SubjectEditionGridFragment() {

    override fun createView(inflater: LayoutInflater, container: ViewGroup?): View {
        return inflater.inflate(R.layout.fragment_subject_edition_grid2, container, false)
    }

    /**
     * Replaces whatever is in R.id.fragmentView with a fade and adds the step to the back stack,
     * so Back returns to the grid. The tag is the simple class name.
     */
    override fun showEditionFragment(transaction: FragmentTransaction) {
        val fragment = SubjectEditionFragment2()
        transaction.setReorderingAllowed(true)
            .setCustomAnimations(R.anim.fade_in, R.anim.fade_out)
            .replace(R.id.fragmentView, fragment, SubjectEditionFragment2::class.java.simpleName)
            .addToBackStack(null)
            .commit()
    }

    /**
     * Uses the activity's fragment manager rather than a child manager, so transactions act on the
     * activity's container.
     */
    override fun obtainFragmentManager() = baseActivity.supportFragmentManager

    override fun getSubjectTheme(): SubjectTheme {
        return SubjectEditionSettingActivity.getCurrentTheme()
    }

    /**
     * Clears the grid before the null check, so a null result leaves it empty rather than showing
     * the previous textbooks.
     */
    override fun loadData() {
        viewModel.loadTextbooks(SubjectEditionSettingActivity.getCurrentTheme().subjectName, "") {
            adapter.clearData()
            if (it == null) return@loadTextbooks
            adapter.setData(it)
        }
    }

}

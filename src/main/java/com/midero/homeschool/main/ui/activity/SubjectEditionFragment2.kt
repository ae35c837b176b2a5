/*
 * Full-screen edition picker that reuses SubjectEditionFragment with its own layout. It takes its
 * theme and subject from SubjectEditionSettingActivity.getCurrentTheme() and sends back presses to
 * the host activity's goBack.
 */
package com.midero.homeschool.main.ui.activity

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.midero.homeschool.R
import com.midero.homeschool.main.ui.SubjectTheme
import com.midero.homeschool.main.ui.fragment.SubjectEditionFragment

class SubjectEditionFragment2 : SubjectEditionFragment() {

    override fun createView(inflater: LayoutInflater, container: ViewGroup?): View {
        val v = inflater.inflate(R.layout.fragment_subject_edition2, container, false)
        return v
    }

    override fun onBack() {
        baseActivity.goBack()
    }

    override fun isFullScreen(): Boolean {
        return true
    }

    /**
     * Shows loading, then asks for textbooks of the current theme's subject with an empty second
     * argument. refreshView runs when the callback fires and ignores the list it receives.
     */
    override fun reloadData() {
        showLoading()

        viewModel.loadTextbooks(SubjectEditionSettingActivity.getCurrentTheme().subjectName, "") { list ->
            refreshView()
        }
    }

    override fun getSubjectTheme(): SubjectTheme {
        return SubjectEditionSettingActivity.getCurrentTheme()
    }
}

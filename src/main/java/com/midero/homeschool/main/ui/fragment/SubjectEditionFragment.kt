/*
 * Shows the textbook that the grid stored in the shared EditionSettingViewModel, on a background
 * coloured by the subject theme. Subclasses override the open hooks: layout, back action,
 * full-screen flag, theme and reload. onLoad calls reloadData, which by default only hides the
 * loading indicator and refreshes the two labels.
 */
package com.midero.homeschool.main.ui.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.activityViewModels
import com.midero.homeschool.BaseFragment
import com.midero.homeschool.R
import com.midero.homeschool.main.ui.SubjectTheme
import com.midero.homeschool.main.viewmodel.EditionSettingViewModel

/** The edition screen of the textbook picked on the grid: its name and edition in the subject's colour. */
open class SubjectEditionFragment : BaseFragment() {
    /**
     * Scoped to the activity, so this is the same instance the grid fragment writes selected into.
     */
    val viewModel: EditionSettingViewModel by activityViewModels()

    open fun createView(inflater: LayoutInflater, container: ViewGroup?): View =
        inflater.inflate(R.layout.fragment_subject_edition2, container, false)

    open fun onBack() {}

    open fun isFullScreen() = false

    open fun reloadData() = refreshView()

    open fun getSubjectTheme(): SubjectTheme = SubjectTheme.LANGUAGE

    fun showLoading() = baseActivity.showLoading()

    fun refreshView() {
        baseActivity.hideLoading()
        // hideLoading has already run, so the indicator is cleared even when the view no longer
        // exists.
        val view = view ?: return
        // A null selection leaves both labels empty.
        view.findViewById<TextView>(R.id.editionNameView).text = viewModel.selected?.name
        view.findViewById<TextView>(R.id.editionInfoView).text = viewModel.selected?.edition
    }

    override fun onCreateContentView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = createView(inflater, container)
        view.setBackgroundColor(getSubjectTheme().backgroundColor)
        view.findViewById<View>(R.id.editionBackView).setOnClickListener { onBack() }
        return view
    }

    override fun onLoad() = reloadData()
}

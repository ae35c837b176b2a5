/*
 * Opens the subject edition grid screen. The companion's start checks the subject name, stores a
 * SubjectTheme in a static field (LANGUAGE when the name maps to none) and then launches the
 * activity. onCreate tints the status bar from that stored theme. On first creation only, it adds
 * SubjectEditionGridFragment2 and passes along whatever "__DATA" string the launching intent
 * carries. The theme lives in the companion, so all instances share it, and it must be set before
 * onCreate reads it.
 */
package com.midero.homeschool.main.ui.activity

import android.content.Intent
import android.os.Bundle
import androidx.activity.viewModels
import androidx.fragment.app.Fragment
import com.midero.homeschool.BaseActivity
import com.midero.homeschool.R
import com.midero.homeschool.main.ui.SubjectTheme
import com.midero.homeschool.main.viewmodel.EditionSettingViewModel
import com.midero.homeschool.util.StatusBarHelper
import com.midero.homeschool.util.showToastText

class SubjectEditionSettingActivity : BaseActivity() {
    private val viewModel: EditionSettingViewModel by viewModels<EditionSettingViewModel>()
    /**
     * Reads the extra once on first access; it is null when the intent has no "__DATA" string.
     */
    private val subjectDataLazy by lazy {
        intent.run {
            getStringExtra("__DATA")
        }
    }
    private val subjectData: String? get() = subjectDataLazy

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_subject_edition_setting)
        StatusBarHelper.setStatusBarColor(this, currentTheme.backgroundColor)
        // A recreated screen has its grid fragment back from the saved state.
        if (savedInstanceState != null) return
        val frag: Fragment = SubjectEditionGridFragment2()
        frag.arguments = Bundle().apply {
            putString("__DATA",subjectData)
        }
        // The fragment is tagged with its simple class name, so it can be found by that tag.
        supportFragmentManager
            .beginTransaction()
            .setCustomAnimations(R.anim.fade_in, R.anim.fade_out)
            .add(R.id.fragmentView, frag, SubjectEditionGridFragment2::class.java.simpleName)
            .addToBackStack(null)
            .commit()
    }

    /**
     * Closing finishes the whole activity instead of popping the back-stack entry added in
     * onCreate.
     */
    override fun goBack() {
        finish()
    }


    companion object {
        /**
         * Defaults to LANGUAGE until start or setCurrentTheme replaces it.
         */
        private var currentTheme: SubjectTheme = SubjectTheme.LANGUAGE

        fun start(activity: BaseActivity, subjectName: String?) {
            // A null or empty name only shows a toast, and nothing is launched.
            if (subjectName.isNullOrEmpty()) {
                showToastText(activity, "subject is empty !")
                return
            }
            // fromSubject can give null for an unmatched name, and LANGUAGE is stored then. Both
            // branches store the theme before the intent is sent.
            val theme = SubjectTheme.fromSubject(subjectName)?.apply {
                setCurrentTheme(this)
            } ?: SubjectTheme.LANGUAGE.apply {
                setCurrentTheme(this)
            }
            val intent = Intent(activity, SubjectEditionSettingActivity::class.java)
            activity.startActivity(intent)
        }

        fun getCurrentTheme() = currentTheme

        fun setCurrentTheme(theme: SubjectTheme) {
            currentTheme = theme
        }

    }
}

package com.midero.homeschool.main.viewmodel

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import com.midero.homeschool.BaseActivity
import com.midero.homeschool.main.ui.fragment.PrivacyFragment
import prefs.PreferenceStore

/**
 * Holds the start-up work that may only run after the privacy consent. The consent is the flag
 * GLOBAL_USER_SETTING/user_give_authorize that PrivacyFragment stores.
 */
class PrivacyViewModel(application: Application) : AndroidViewModel(application) {

    private var pendingWork: (() -> Unit)? = null

    /** Keeps [work] for attachView (consent given before) or onPrivacyAgreed. */
    fun checkPrivacy(work: () -> Unit) {
        pendingWork = work
    }

    /** Runs the kept work if consent was given before, else shows the consent dialog. */
    fun attachView(activity: BaseActivity) {
        val fm = activity.supportFragmentManager
        // The activity, not getApplication(): the shared factory keeps the first App it saw.
        if (isAgreed(activity)) {
            onPrivacyAgreed(activity)
        } else if (fm.findFragmentByTag("privacy") == null) {
            // A recreated activity gets the dialog back from the FragmentManager.
            PrivacyFragment().show(fm, "privacy")
        }
    }

    /** Called once the consent is stored: runs the kept work. */
    fun onPrivacyAgreed(activity: BaseActivity) {
        val work = pendingWork
        pendingWork = null
        work?.invoke()
    }

    companion object {
        fun isAgreed(ctx: Context): Boolean {
            return PreferenceStore.get(ctx, "user_give_authorize", false, "GLOBAL_USER_SETTING")
        }
    }
}

/*
 * Shows the parent-lock prompt that asks the user to bind a phone. The layout is inflated and
 * stored as the root view, and the title is set once global layout completes. Tapping the bind
 * text opens the bind-phone activity.
 */
package com.midero.homeschool.user.ui.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.ViewModelProviders
import com.midero.homeschool.BaseFragment
import com.midero.homeschool.R
import com.midero.homeschool.user.ui.activity.ParentLockBindPhoneActivity
import com.midero.homeschool.user.viewmodel.ParentLockViewModel
import com.midero.homeschool.view.HeadBarView
import com.midero.toolkit.util.ClickBinder
import kotlinx.android.synthetic.main.fragment_parent_lock_bind_phone.*

class ParentLockBindPhoneFragment : BaseFragment() {
    // The view model is scoped to the host activity, so this fragment shares one instance with
    // everything else that asks that activity for it.
    private val viewModel by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        ViewModelProviders.of(baseActivity).get(ParentLockViewModel::class.java)
    }
    // Looked up in rootView on first use, so it must not be read before onCreateContentView has set the
    // root view.
    val titleView by lazy {
        rootView.findViewById<HeadBarView>(R.id.defineHeadBarView)
    }

    override fun onCreateContentView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The root view must be stored before anything reads titleView, which finds its header
        // inside it.
        setRootView(inflater.inflate(R.layout.fragment_parent_lock_bind_phone, container, false))
        return rootView
    }

    override fun onGlobalLayoutComplete() {
        super.onGlobalLayoutComplete()
        // Done after global layout, when the root view and the synthetic tvBindPhone view are in
        // place.
        titleView.setTitle(getString(R.string.parent_lock))
        ClickBinder.bind(tvBindPhone) {
            ParentLockBindPhoneActivity.startBindPhone()
        }
    }
}

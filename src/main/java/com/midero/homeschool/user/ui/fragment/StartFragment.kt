package com.midero.homeschool.user.ui.fragment

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.activityViewModels
import app.viewbinding.LoginStartBinding
import com.midero.homeschool.BaseFragment
import com.midero.homeschool.user.viewmodel.LoginViewModel
import com.midero.toolkit.util.singleClick

class StartFragment : BaseFragment() {
    lateinit var vBinding: LoginStartBinding
    /**
     * Scoped to the activity, so the login choices made here reach the same LoginViewModel the
     * host and its other fragments use.
     */
    val loginViewModel by activityViewModels<LoginViewModel>()
    override fun onCreateContentView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        vBinding = LoginStartBinding.inflate(inflater, container, false)
        return vBinding.root
    }

    @SuppressLint("CheckResult")
    override fun initListeners() {
        super.initListeners()
        vBinding.btnPhone.singleClick {
            loginViewModel.selectLoginType(7)
        }
        vBinding.btnWechat.singleClick {
            loginViewModel.loginWithWechat(baseActivity)
        }
    }

    override fun isShowBack(): Boolean {
        return false
    }

    /**
     * Refreshes on every resume, so the shared login state is re-read each time this screen
     * returns to the foreground.
     */
    override fun onResume() {
        super.onResume()
        loginViewModel.refresh()
    }
}

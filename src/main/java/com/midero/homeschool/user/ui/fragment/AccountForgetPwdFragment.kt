/*
 * Reset-password form: it sends the code and new password through loginViewModel.setPassword, and
 * on a non-null result posts LoginSuccessEvent and finishes the host activity. Confirm needs both
 * a valid password and a valid code.
 */
package com.midero.homeschool.user.ui.fragment

import com.midero.homeschool.R
import com.midero.homeschool.util.EventBus
import events.LoginSuccessEvent

class AccountForgetPwdFragment : AccountPasswordFragment() {

    override fun onBtnOkClick() {
        submit()
        loginViewModel.setPassword(code, password) {
            resetLoadingState()
            if (it != null) {
                EventBus.post(LoginSuccessEvent())
                baseActivity.finish()
            }

        }
    }

    override fun getVerifyCodeType(): String {
        return "password"
    }

    override fun setupViews() {
        super.setupViews()
        binding.pageTitleView.text = getString(R.string.set_pwd_str)
    }
}

/*
 * Password login form: it hides the verification-code row and enables confirm once the password
 * alone is valid. It sends the password through loginViewModel.loginByPassword. Two links switch
 * the view model's mode: 1 for code login and 2 for a forgotten password.
 */
package com.midero.homeschool.user.ui.fragment

import android.view.View
import com.midero.homeschool.R
import com.midero.homeschool.util.EventBus
import events.LoginSuccessEvent

class AccountLoginPwdFragment : AccountPasswordFragment() {
    override fun getVerifyCodeType(): String {
        return "login"
    }

    /**
     * The code row is hidden in this form, so the base check, which also needs a valid code, would
     * never pass.
     */
    override fun checkInputValid(): Boolean {
        return isValidPassword(password)
    }

    override fun onBtnOkClick() {
        submit()
        // Unlike the other forms, no code is sent here, only the password.
        loginViewModel.loginByPassword(password) {
            resetLoadingState()
            if (it != null) {
                EventBus.post(LoginSuccessEvent())
                baseActivity.finish()
            }
        }
    }

    override fun setupViews() {
        super.setupViews()
        binding.llVerifyView.visibility = View.GONE
        binding.subFunLayoutView.visibility = View.VISIBLE
        binding.pageTitleView.text = getString(R.string.welcome_back)
        binding.etPwdView.hint = getString(R.string.input_pwd_hint_str)
        setClickableText(binding.subFunTvLeftView, getString(R.string.code_login_str)) {
            loginViewModel.switchMode(1)
        }
        // The right link's label is the string resource with a question mark appended.
        setClickableText(
            binding.subFunTvRightView,
            StringBuilder(getString(R.string.forget_pwd_str)).append("?").toString()
        ) {
            loginViewModel.switchMode(2)
        }
    }
}

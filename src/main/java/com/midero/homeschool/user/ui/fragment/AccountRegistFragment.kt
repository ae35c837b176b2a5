/*
 * Registration form: it sends the code and password through loginViewModel.register and posts
 * LoginSuccessEvent and finishes the activity on a non-null result. Only the code gates confirm,
 * so the password field does not block it.
 */
package com.midero.homeschool.user.ui.fragment

import android.text.method.HideReturnsTransformationMethod
import com.midero.homeschool.R
import com.midero.homeschool.util.EventBus
import events.LoginSuccessEvent

class AccountRegistFragment : AccountPasswordFragment() {

    override fun getVerifyCodeType(): String {
        return "register"
    }

    override fun checkInputValid(): Boolean {
        return isValidCode(code)
    }

    override fun onBtnOkClick() {
        submit()
        loginViewModel.register(code, password) {
            resetLoadingState()
            if(it != null){
                EventBus.post(LoginSuccessEvent())
                baseActivity.finish()
            }
        }
    }

    override fun setupViews() {
        super.setupViews()
        binding.pageTitleView.text = getString(R.string.regist_str)
        // Starts with the password shown and the eye unchecked, which matches the base listener's
        // mapping of unchecked to plain text.
        binding.etPwdView.transformationMethod = HideReturnsTransformationMethod.getInstance()
        binding.btnPwdEye.isChecked = false
    }
}

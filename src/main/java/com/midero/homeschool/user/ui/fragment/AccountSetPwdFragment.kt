/*
 * Set-password form under the welcome-back title. It asks for a "password" verification code and
 * submits code and password through loginViewModel.setPassword. It then finishes the activity
 * after LoginSuccessEvent on a non-null result.
 */
package com.midero.homeschool.user.ui.fragment

import com.midero.homeschool.R
import com.midero.homeschool.util.EventBus
import events.LoginSuccessEvent

class AccountSetPwdFragment : AccountPasswordFragment() {

    override fun getVerifyCodeType(): String {
        return "password"
    }

    override fun setupViews() {
        super.setupViews()
        binding.pageTitleView.text = getString(R.string.welcome_back)
    }

    override fun onBtnOkClick() {
        submit()
        loginViewModel.setPassword(code,password){
            resetLoadingState()
            if(it != null){
                EventBus.post(LoginSuccessEvent())
                baseActivity.finish()
            }
        }
    }
}

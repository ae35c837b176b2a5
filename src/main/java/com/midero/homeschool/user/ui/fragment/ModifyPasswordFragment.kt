/*
 * Configures the shared account screen for changing the signed-in user's password. The phone
 * number comes from the observed user info, not from input. Submitting needs both a valid code and
 * a valid password. The continue button passes the password and code to the account view model.
 */
package com.midero.homeschool.user.ui.fragment

import android.view.View
import com.midero.homeschool.BaseActivity
import com.midero.homeschool.R
import com.midero.homeschool.user.UserBiz
import com.midero.homeschool.user.bean.UserInfo
import com.midero.homeschool.util.PhoneMasker
import com.midero.toolkit.util.singleClick

class ModifyPasswordFragment : BaseAccountFragment() {
    private var userInfo: UserInfo? = null

    override fun getAccountType() = "password"

    override fun isSubmitEnabled(): Boolean {
        return BaseLoginFragment.isValidCode(code) && BaseLoginFragment.isValidPassword(password)
    }

    override fun onStart() {
        super.onStart()
        // Each user-info update refreshes the masked phone shown on screen and the phone value the
        // base class uses. A missing phone becomes an empty string.
        UserBiz.getInstance().observeUserInfo(this) {
            userInfo = it
            vBinding.tvPhone.text = PhoneMasker.mask(baseActivity, userInfo?.phone ?: "")
            phone = userInfo?.phone ?: ""
        }
        // The phone is already known, so the input row is hidden and code requests are allowed
        // straight away.
        vBinding.phoneLayout.visibility = View.GONE
        vBinding.btnVerify.isEnabled = true
        vBinding.tvTitle.setText(R.string.modify_pass_str)
        vBinding.btnContinueLayout.singleClick {
            accountViewModel.modifyPassword(activity as BaseActivity, password, code)
        }
    }
}

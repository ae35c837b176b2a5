package com.midero.homeschool.user.ui.fragment

import android.view.View
import com.midero.homeschool.BaseActivity
import com.midero.homeschool.R
import com.midero.homeschool.user.UserBiz
import com.midero.homeschool.user.bean.UserInfo
import com.midero.homeschool.util.PhoneMasker
import com.midero.toolkit.util.setClickListener

class ModifyPasswordFragment : BaseAccountFragment() {
    private var userInfo: UserInfo? = null

    override val accountType: String
        get() = "password"

    override fun isSubmitEnabled(): Boolean {
        // Submitting needs a valid code and a valid password. The phone is not checked here
        // because it comes from the account.
        return BaseLoginFragment.isValidCode(code) && BaseLoginFragment.isValidPassword(password)
    }

    override fun onStart() {
        super.onStart()
        // Each user info update refreshes both the masked number on screen and the phone used for
        // the code request. A missing phone becomes an empty string.
        UserBiz.getInstance().observeUserInfo(this) {
            userInfo = it
            vBinding.phoneTextView.text = PhoneMasker.maskPhone(baseActivity, userInfo?.phone ?: "")
            phone = userInfo?.phone ?: ""
        }
        // The number is fixed to the account, so its input is hidden and the code button starts
        // enabled.
        vBinding.phoneInputLayout.visibility = View.GONE
        vBinding.btnGetCodeView.isEnabled = true
        vBinding.titleView.setText(R.string.modify_pass_str)
        vBinding.btnContinueLayout.setClickListener {
            accountViewModel.modifyPassword(activity as BaseActivity, password, code)
        }
    }
}

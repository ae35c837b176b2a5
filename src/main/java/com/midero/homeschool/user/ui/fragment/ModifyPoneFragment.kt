package com.midero.homeschool.user.ui.fragment

import android.view.View
import com.midero.homeschool.BaseActivity
import com.midero.homeschool.R
import com.midero.homeschool.util.PhoneMasker
import com.midero.homeschool.util.showToastText
import com.midero.toolkit.util.singleClick

class ModifyPoneFragment : BaseAccountFragment() {
    override fun getAccountType() = "phone"

    override fun isSubmitEnabled(): Boolean {
        // This also enables or disables the get-code button from the phone length on every check
        // (never while the countdown runs). Submitting needs a valid length and a valid code.
        vBinding.btnVerify.isEnabled = BaseLoginFragment.isValidPhone(phone.length) && !countDownTimer.isRunning()
        return BaseLoginFragment.isValidCode(code) && BaseLoginFragment.isValidPhone(phone.length)
    }

    override fun onStart() {
        super.onStart()
        vBinding.currentPhoneLabel.visibility = View.GONE
        vBinding.tvPhone.visibility = View.GONE
        vBinding.tvTitle.setText(R.string.modify_phone_str)
        vBinding.phoneNumberView.setHint(R.string.modify_phone_hint)
        vBinding.btnContinueLayout.singleClick {
            // The length check alone does not validate the number, so checkPhone runs again before
            // the change is sent.
            if (PhoneMasker.isPhoneValid(baseActivity, phone)) {
                accountViewModel.modifyPhone(activity as BaseActivity, phone, code)
            } else {
                showToastText(baseActivity, getString(R.string.phone_error))
            }
        }
    }
}

package com.midero.homeschool.user.ui.fragment

import android.view.View
import com.midero.homeschool.BaseActivity
import com.midero.homeschool.R
import com.midero.homeschool.util.PhoneMasker
import com.midero.homeschool.util.showToastText
import com.midero.toolkit.util.setClickListener

class ModifyPoneFragment : BaseAccountFragment() {
    override val accountType: String
        get() = "phone"

    override fun isSubmitEnabled(): Boolean {
        // This also enables or disables the get-code button from the phone length on every check.
        // Submitting needs both that and a valid code.
        vBinding.btnGetCodeView.isEnabled = BaseLoginFragment.isValidPhone(phone.length)
        return BaseLoginFragment.isValidCode(code) && vBinding.btnGetCodeView.isEnabled
    }

    override fun onStart() {
        super.onStart()
        vBinding.currentPhoneLabel.visibility = View.GONE
        vBinding.phoneTextView.visibility = View.GONE
        vBinding.titleView.setText(R.string.modify_phone_str)
        vBinding.phoneEditView.setHint(R.string.modify_phone_hint)
        vBinding.btnContinueLayout.setClickListener {
            // The length check alone does not validate the number, so checkPhone runs again before
            // the change is sent.
            if (PhoneMasker.checkPhone(baseActivity, phone)) {
                accountViewModel.modifyPhone(activity as BaseActivity, phone, code)
            } else {
                showToastText(baseActivity, getString(R.string.phone_error))
            }
        }
    }
}

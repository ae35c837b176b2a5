/*
 * Phone-binding screen built on BaseAccountFragment. It sends verify codes with the account type
 * "phone" and hides the password and phone-label views on each start. On continue it checks the
 * phone, then asks the account view model to bind the phone and code.
 */
package com.midero.homeschool.user.ui.fragment

import android.view.View
import com.midero.homeschool.BaseActivity
import com.midero.homeschool.R
import com.midero.homeschool.util.PhoneMasker
import com.midero.homeschool.util.showToastText
import com.midero.toolkit.util.singleClick

internal class BindPoneFragment : BaseAccountFragment() {
    override fun getAccountType() = "phone"

    /**
     * Also drives the verify button: enabled only when the phone is 11 chars and no countdown
     * runs. Submit needs the 11 chars and a 4-char code.
     */
    override fun isSubmitEnabled(): Boolean {
        vBinding.btnVerify.isEnabled = BaseLoginFragment.isValidPhone(phone.length) && !countDownTimer.isRunning()
        return BaseLoginFragment.isValidCode(code) && BaseLoginFragment.isValidPhone(phone.length)
    }

    override fun onStart() {
        super.onStart()
        // The phone row stays visible, so the shared watcher keeps copying the phone number into
        // phone.
        vBinding.passwordLayout.visibility = View.GONE
        vBinding.tvPhone.visibility = View.GONE
        vBinding.tvTitle.setText(R.string.bind_phone_str)
        vBinding.btnContinueLayout.singleClick(500L) {
            if(PhoneMasker.isPhoneValid(baseActivity, phone)){
                accountViewModel.bindPhone(activity as BaseActivity, phone, code)
            }else{
                showToastText(baseActivity,getString(R.string.phone_error))
            }
        }
    }
}

/*
 * Handles the first login step, where the user types a phone number. Each text change is copied
 * into loginViewModel.phone and enables or disables continue based on the number's length. Tapping
 * continue hides the keyboard and checks the number with PhoneMasker. If it passes, the view model
 * is asked to send a code, with the loading state shown until its callback runs. Opening the
 * keyboard scrolls to the bottom and focuses the number field, and every resume refreshes the view
 * model.
 */
package com.midero.homeschool.user.ui.fragment

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.viewbinding.PhoneLoginStartBinding
import com.midero.homeschool.R
import com.midero.homeschool.util.PhoneMasker
import com.midero.homeschool.util.showToastText
import com.midero.toolkit.util.KeyboardUtil
import com.midero.toolkit.util.singleClick
import com.jakewharton.rxbinding2.widget.RxTextView

class PhoneLoginFragment : BaseLoginFragment() {
    lateinit var vBinding: PhoneLoginStartBinding
    /**
     * This screen has no code button of its own (the view model sends the code), so the type is empty.
     */
    override fun getVerifyCodeType(): String = ""

    override fun onCreateContentView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        vBinding = PhoneLoginStartBinding.inflate(inflater, container, false)
        return vBinding.root
    }

    override fun onKeyboardHidden() {
    }

    override fun onKeyboardShown(keyboardHeight: Int) {
        vBinding.scrollView.apply {
            // Scrolls to the bottom of the form so the lower part stays in view while the keyboard
            // is open.
            fullScroll(View.FOCUS_DOWN)
        }
        vBinding.phoneNumberView.requestFocus()
    }

    override fun onBackPressed(): Boolean {
        // Focus is dropped from the number field before the base class decides how back is
        // handled.
        if (vBinding.phoneNumberView.hasFocus()) {
            vBinding.phoneNumberView.clearFocus()
        }
        return super.onBackPressed()
    }

    @SuppressLint("CheckResult")
    override fun onGlobalLayoutComplete() {
        super.onGlobalLayoutComplete()
        // Continue stays disabled until the text listener sees a number of valid length.
        vBinding.btnContinueLayout.isEnabled = false
        vBinding.btnContinueView.isEnabled = false
        vBinding.btnContinueLayout.singleClick {
            KeyboardUtil.hideKeyboard(activity)
            if (PhoneMasker.isPhoneValid(baseActivity, loginViewModel.phone)) {
                // Despite its name, hideProgress shows the spinner and mask and hides the button.
                // The view model's callback calls showProgress to restore the button.
                hideProgress()
                loginViewModel.requestVerifyCode {
                    showProgress()
                }
            } else {
                showToastText(baseActivity, getString(R.string.phone_error))
            }
        }
        // RxTextView emits the current text when it subscribes, so the button state matches any
        // text that is already filled in.
        RxTextView.textChanges(vBinding.phoneNumberView).subscribe {
            loginViewModel.phone = it.toString()
            vBinding.btnContinueLayout.isEnabled =
                isValidPhone(loginViewModel.phone.length)
            vBinding.btnContinueView.isEnabled = vBinding.btnContinueLayout.isEnabled
        }
    }

    override fun onResume() {
        super.onResume()
        loginViewModel.refresh()
    }

    /**
     * Restores the idle state: the button is visible and the spinner and mask are hidden.
     */
    fun showProgress() {
        vBinding.btnContinueView.visibility = View.VISIBLE
        vBinding.loadingView.visibility = View.GONE
        vBinding.maskView.visibility = View.GONE
    }

    /**
     * Enters the busy state: the button is hidden, and the spinner and mask cover the form.
     */
    fun hideProgress() {
        vBinding.btnContinueView.visibility = View.GONE
        vBinding.loadingView.visibility = View.VISIBLE
        vBinding.maskView.visibility = View.VISIBLE
    }
}

/*
 * Code-only login form on the shared layout. It hides the password row and enables confirm on a
 * valid code alone. It sends the code through loginViewModel.loginByCode. The left link, labelled
 * for password login, asks the view model for mode 0.
 */
package com.midero.homeschool.user.ui.fragment

import android.view.View
import com.midero.homeschool.R
import com.midero.homeschool.util.EventBus
import events.LoginSuccessEvent

class AccountLoginCodeFragment : AccountPasswordFragment() {

    /**
     * Overrides the base password-and-code check because the password row is hidden here, so only
     * the code can be entered.
     */
    override fun checkInputValid(): Boolean {
        return isValidCode(code)
    }

    override fun onBtnOkClick() {
        submit()
        // Only the code is sent. A null result leaves the form open with the spinner cleared,
        // so the user can retry.
        loginViewModel.loginByCode(code) {
            resetLoadingState()
            if (it != null) {
                EventBus.post(LoginSuccessEvent())
                baseActivity.finish()
            }
        }
    }

    override fun getVerifyCodeType(): String {
        return "login"
    }

    override fun setupViews() {
        super.setupViews()
        binding.llPasswordView.visibility = View.GONE
        binding.subFunLayoutView.visibility = View.VISIBLE
        binding.pageTitleView.text = getString(R.string.welcome_back)
        setClickableText(binding.subFunTvLeftView, getString(R.string.pwd_login_str)) {
            loginViewModel.switchMode(0)
        }

        // Same deferred scroll the base class sets on the password field. The scroll is only
        // queued here, and onKeyboardShown runs it once the keyboard opens.
        codeView?.setOnTouchListener { v, event ->
            setPendingScroll {
                binding.scrollView.smoothScrollTo(
                    0,
                    (binding.btnOkLayout.y + binding.btnOkLayout.height - binding.scrollView.height).toInt()
                )
            }
            // Returning false leaves the touch unconsumed, so the EditText still takes focus and
            // places the caret as usual.
            false
        }
        // Also queues the scroll when focus arrives without a touch.
        codeView?.setOnFocusChangeListener { v, hasFocus ->
            if (hasFocus) {
                setPendingScroll {
                    binding.scrollView.smoothScrollTo(
                        0,
                        (binding.btnOkLayout.y + binding.btnOkLayout.height - binding.scrollView.height).toInt()
                    )
                }
            }
        }
    }
}

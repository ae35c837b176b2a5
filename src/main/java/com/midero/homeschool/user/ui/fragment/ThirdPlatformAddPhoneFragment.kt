/*
 * Collects a phone number and a verification code, then binds that phone through LoginViewModel
 * and, on success, finishes the login activity. initListeners first calls initViews so the
 * codeView and verifyButton fields of BaseLoginFragment point at this layout, then subscribes to
 * text changes on both inputs. Each change runs updateOkState, which copies the texts into
 * loginViewModel.phone and code and sets whether OK is enabled. A tap on OK shows a mask and
 * spinner while bindPhone runs, and the callback restores them. Focus on the code field, or the
 * keyboard appearing while it has focus, scrolls OK into view.
 */
package com.midero.homeschool.user.ui.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.viewbinding.AddPhoneNumberBinding
import com.midero.homeschool.R
import com.midero.homeschool.util.EventBus
import com.midero.homeschool.util.PhoneMasker
import com.midero.homeschool.util.showToastText
import com.midero.toolkit.util.KeyboardUtil
import com.midero.toolkit.util.singleClick
import events.LoginSuccessEvent
import com.jakewharton.rxbinding2.widget.RxTextView

/**
 * The phone text is kept in loginViewModel.phone and the code field's text in code. OK is enabled
 * only when both pass validation.
 */
class ThirdPlatformAddPhoneFragment : BaseLoginFragment() {
    private var code = ""
    lateinit var vBinding: AddPhoneNumberBinding
    override fun onCreateContentView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        vBinding = AddPhoneNumberBinding.inflate(inflater, container, false)
        return vBinding.root
    }

    override fun initListeners() {
        super.initListeners()
        // Must run before the lines below, which reach codeView through the fields it sets.
        initViews()
        // textChanges emits the current text on subscribe, so updateOkState also runs once here
        // and sets the initial OK state.
        codeView?.let { RxTextView.textChanges(it).subscribe(this::onCodeTextChanged) }
        RxTextView.textChanges(vBinding.phoneNumberView).subscribe(this::onPhoneInputChanged)
        codeView?.onFocusChangeListener = View.OnFocusChangeListener { view: View?, hasFocus: Boolean ->
            onCodeFocusChanged(
                view, hasFocus
            )
        }
        vBinding.btnOkLayout.singleClick(1000) {
            // The phone is checked again here with PhoneMasker, beyond the length check in
            // updateOkState.
            if (PhoneMasker.isPhoneValid(baseActivity, loginViewModel.phone)) {
                showProgress()
                loginViewModel.bindPhone(
                    baseActivity,
                    loginViewModel.phone,
                    code,
                ) {
                    // Runs for any result; a null result leaves the user on this screen with the
                    // inputs intact, while a non-null one posts the login event and closes the
                    // activity.
                    showContent()
                    if (it != null) {
                        EventBus.post(LoginSuccessEvent())
                        baseActivity.onLoginSuccess()
                        baseActivity.finish()
                    }
                }
            } else {
                showToastText(baseActivity, getString(R.string.phone_error))
            }
            // Done after either branch, so the keyboard also hides when the phone was rejected.
            vBinding.phoneNumberView.clearFocus()
            codeView?.clearFocus()
            KeyboardUtil.hideKeyboard(activity)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // updateOkState writes every edit into the view model, so the phone is reset when this
        // view goes away.
        loginViewModel.phone = ""
    }

    override fun getVerifyCodeType(): String {
        return "phone"
    }


    override fun initViews() {
        codeView = vBinding.etVerifyView
        verifyButton = vBinding.btnVerify
    }

    override fun onKeyboardShown(height: Int) {
        super.onKeyboardShown(height)
        // Only the code field's focus triggers the scroll; typing in the phone field leaves the
        // position alone.
        if (codeView!!.hasFocus()) {
            // Posted rather than run inline, so the scroll happens after the current callback
            // returns.
            handler.post { this@ThirdPlatformAddPhoneFragment.scrollToOkButtonLater() }
        }
    }

    private fun onCodeTextChanged(text: CharSequence) {
        updateOkState()
    }

    private fun onPhoneInputChanged(text: CharSequence) {
        updateOkState()
    }

    private fun onCodeFocusChanged(view: View?, hasFocus: Boolean) {
        if (hasFocus) {
            handler.post { this@ThirdPlatformAddPhoneFragment.scrollToOkButton() }
        }
    }

    private fun scrollToOkButton() {
        // The target offset puts OK's bottom edge at the bottom of the viewport: y 900 plus height
        // 100 minus scroll height 700 gives 300. smoothScrollTo clamps to the scrollable range, so
        // a negative value stays at the top.
        vBinding.scrollView.smoothScrollTo(
            0,
            (vBinding.btnOkLayout.y + vBinding.btnOkLayout.height - vBinding.scrollView.height).toInt()
        )
    }

    private fun scrollToOkButtonLater() {
        vBinding.scrollView.smoothScrollTo(
            0,
            (vBinding.btnOkLayout.y + vBinding.btnOkLayout.height - vBinding.scrollView.height).toInt()
        )
    }

    private fun updateOkState() {
        loginViewModel.phone = vBinding.phoneNumberView.text.toString()
        code = codeView?.text.toString()
        // Both checks come from BaseLoginFragment; here the phone is passed to its check only as a
        // length.
        vBinding.btnOkLayout.isEnabled = (isValidCode(code)
                && isValidPhone(loginViewModel.phone.length))
    }

    /**
     * Undoes showProgress: the button comes back, and the spinner and mask are hidden.
     */
    fun showContent() {
        vBinding.btnOk.visibility = View.VISIBLE
        vBinding.loadingView.visibility = View.GONE
        vBinding.maskView.visibility = View.GONE
    }

    /**
     * Swaps the OK label for the loading view and shows the mask while bindPhone is pending.
     */
    fun showProgress() {
        vBinding.btnOk.visibility = View.GONE
        vBinding.loadingView.visibility = View.VISIBLE
        vBinding.maskView.visibility = View.VISIBLE
    }
}

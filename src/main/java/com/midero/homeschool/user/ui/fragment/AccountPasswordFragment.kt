/*
 * Shared form behind the account screens. One layout holds the phone hint, code field, password
 * field, confirm button and help line, and subclasses hide parts, set the title and implement
 * onBtnOkClick. Each text change in either field copies both texts into code and password and
 * re-runs checkInputValid, which subclasses narrow, to enable confirm. Touching or focusing a
 * field only queues a scroll, which onKeyboardShown posts after the keyboard opens. A confirm
 * handler calls submit to show the spinner and mask, and its request callback calls
 * resetLoadingState to bring the button back.
 */
package com.midero.homeschool.user.ui.fragment

import android.Manifest
import android.annotation.SuppressLint
import android.graphics.Color
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.TextUtils
import android.text.method.HideReturnsTransformationMethod
import android.text.method.LinkMovementMethod
import android.text.method.PasswordTransformationMethod
import android.text.style.ClickableSpan
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.midero.homeschool.PermissionHelper
import com.midero.homeschool.R
import com.midero.homeschool.util.CallPhoneHelper
import com.midero.homeschool.util.LogUtil
import com.midero.toolkit.util.ClickBinder
import com.midero.toolkit.util.KeyboardUtil
import app.viewbinding.AccountPasswordBinding
import com.jakewharton.rxbinding2.widget.RxTextView

abstract class AccountPasswordFragment : BaseLoginFragment() {
    lateinit var binding: AccountPasswordBinding
    /**
     * Holds at most one queued scroll, consumed by the next onKeyboardShown.
     */
    private var pendingScroll: Runnable? = null
    override fun onCreateContentView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = AccountPasswordBinding.inflate(inflater, container, false)
        return binding.root
    }

    private var hintText: String = ""
    /**
     * Only refreshButtonState writes code and password, so they always mirror the fields as of the
     * last text change.
     */
    protected var password: String = ""
        private set
    protected var code: String = ""
        private set

    /**
     * Default rule: both the password and the code must pass. Subclasses narrow it to the fields
     * they show.
     */
    protected open fun checkInputValid(): Boolean {
        return isValidPassword(password) && isValidCode(code)
    }

    @SuppressLint("CheckResult")
    override fun setupViews() {
        super.setupViews()
        // Must run before codeView is used below, since initViews is what assigns it.
        initViews()
        // Confirm starts disabled. RxTextView.textChanges emits the current text on subscribe, so
        // refreshButtonState corrects this right away.
        binding.btnOkLayout.isEnabled = false
        binding.btnOk.isEnabled = false
        hintText = loginViewModel.getHintText()
        binding.phoneNumberView.visibility = View.VISIBLE
            binding.phoneNumberView.text = hintText

        // code and password live on the fragment, not the view, so a recreated view gets the
        // earlier input written back.
        if (!TextUtils.isEmpty(code)) {
            codeView!!.setText(code)
        }
        if (!TextUtils.isEmpty(password)) {
            binding.etPwdView.setText(password)
        }
        binding.etPwdView.transformationMethod = PasswordTransformationMethod.getInstance()
        // Checked means masked, unchecked means plain text.
        binding.btnPwdEye.setOnCheckedChangeListener { buttonView, isChecked ->
            binding.etPwdView.transformationMethod =
                if (isChecked) PasswordTransformationMethod.getInstance() else HideReturnsTransformationMethod.getInstance()
            // Keeps the caret at the end of the text after the display mode changes.
            binding.etPwdView.setSelection(binding.etPwdView.text!!.length)
        }
        ClickBinder.bind(binding.btnOkLayout, action = { onBtnOkClick() })

        // Either field changing re-syncs both cached values and re-evaluates the confirm button.
        codeView?.let { RxTextView.textChanges(it)?.subscribe { refreshButtonState() } }
        RxTextView.textChanges(binding.etPwdView).subscribe{
            refreshButtonState()
        }
        // The target scroll puts the confirm button's bottom edge at the viewport's bottom: with y
        // 900, height 120 and a 700-high scroll view it scrolls to 320.
        binding.etPwdView.setOnTouchListener { v, event ->
            setPendingScroll {
                binding.scrollView.smoothScrollTo(
                    0,
                    (binding.btnOkLayout.y + binding.btnOkLayout.height - binding.scrollView.height).toInt()
                )
            }
            false
        }
        binding.etPwdView.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                setPendingScroll {
                    binding.scrollView.smoothScrollTo(
                        0,
                        (binding.btnOkLayout.y + binding.btnOkLayout.height - binding.scrollView.height).toInt()
                    )
                }
            }
        }
        showHelpText(View.VISIBLE)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // 1000 matches the request code that the help-phone span passes to CallPhoneHelper.call
        // when it asks for the permission.
        if (1000 == requestCode) {
            if (PermissionHelper.hasPermission(
                    requireContext(),
                    Manifest.permission.CALL_PHONE
                )
            ) {
                // permission was granted, yay! Do the task you need to do.
                CallPhoneHelper.call(this, helpPhone,false)
            }
        }
    }

    /**
     * Assigns the base class's code field and verify button to this layout's views.
     */
    override fun initViews() {
        codeView = binding.etVerifyView
        verifyButton = binding.btnVerify
    }

    override fun onKeyboardShown(keyboardHeight: Int) {
        LogUtil.d("KeyboardHeight:" + keyboardHeight)
        // The scroll is posted instead of run inline and is cleared afterwards, so a later
        // keyboard show does not repeat it.
        if (pendingScroll != null) {
            handler.post(pendingScroll!!)
            pendingScroll = null
        }
    }

    override fun onKeyboardHidden() {

    }

    /**
     * The formatted hint must contain both helpPhone and customerLabel. indexOf returns -1 for a
     * missing one, and setSpan does not accept a negative start.
     */
    protected fun showHelpText(visibility: Int) {
        if (visibility == View.VISIBLE) {
            val str = getString(R.string.code_faq_hint_str, helpPhone)
            val index = str.indexOf(helpPhone)
            val ss = SpannableString(str)
            ss.setSpan(
                object : ColoredClickableSpan() {
                    override fun onClick(widget: View) {
                        CallPhoneHelper.call(this@AccountPasswordFragment, helpPhone, true, 1000)
                    }
                },
                index,
                index + helpPhone.length,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )

            val customerIndex = str.indexOf(customerLabel)
            ss.setSpan(
                CustomerServiceSpan(),
                customerIndex,
                customerIndex + customerLabel.length,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            binding.codeFaqHintView.text = ss
            // The transparent highlight hides the tap flash. LinkMovementMethod is what delivers
            // taps to the ClickableSpans.
            binding.codeFaqHintView.highlightColor = Color.TRANSPARENT
            binding.codeFaqHintView.movementMethod = LinkMovementMethod.getInstance()
        }
        // Applied for any visibility. When the line is not shown, the old text is left in place.
        binding.codeFaqHintView.visibility = visibility
        binding.codeFaqHintView.gravity = Gravity.CENTER
    }

    /**
     * Replaces any scroll still queued, so only the most recent touch or focus scrolls.
     */
    protected fun setPendingScroll(scroll: Runnable) {
        pendingScroll = scroll
    }

    /**
     * Makes the whole string one clickable span, so the entire label triggers click.
     */
    protected fun setClickableText(tv: TextView, str: String, click: (View) -> Unit) {
        val ss = SpannableString(str)
        ss.setSpan(ClickableLinkSpan(click), 0, str.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        tv.text = ss
        tv.highlightColor = Color.TRANSPARENT
        tv.movementMethod = LinkMovementMethod.getInstance()
    }

    // Called when the confirm button is clicked
    abstract fun onBtnOkClick()

    /**
     * Clears focus and hides the keyboard, then swaps the button for the spinner and shows the
     * mask over the form until resetLoadingState.
     */
    protected open fun submit() {
        binding.etPwdView.clearFocus()
        binding.etVerifyView.clearFocus()
        KeyboardUtil.hideKeyboard(baseActivity)
        binding.btnOk.visibility = View.GONE
        binding.loadingView.visibility = View.VISIBLE
        binding.mask.visibility = View.VISIBLE
    }


    /**
     * Lazy so getString runs on first use in showHelpText, when the fragment has a context.
     */
    val customerLabel: String by lazy {
        getString(R.string.online_customer_service_label_str)
    }
    val helpPhone: String by lazy {
        getString(R.string.help_phone)
    }

    /**
     * The cached text must be synced before validating, because checkInputValid reads code and
     * password. If codeView is null, code becomes the text "null".
     */
    private fun refreshButtonState() {
        password = binding.etPwdView.text.toString()
        code = codeView?.text.toString()
        binding.btnOkLayout.isEnabled = checkInputValid()
        // Keeps the inner button's enabled state matching its layout.
        binding.btnOk.isEnabled = binding.btnOkLayout.isEnabled
    }

    /**
     * Grey, non-underlined link span that forwards taps to the given lambda.
     */
    class ClickableLinkSpan(private val click: (View) -> Unit) : ClickableSpan() {
        override fun onClick(widget: View) {
            click(widget)
        }

        override fun updateDrawState(ds: TextPaint) {
            ds.color = Color.parseColor("#777B8B")
            ds.isUnderlineText = false
        }
    }

    /**
     * Reverses the visibility changes made by submit. Every shown subclass calls it first in its
     * request callback, whatever the result.
     */
    protected open fun resetLoadingState() {
        binding.btnOk.visibility = View.VISIBLE
        binding.loadingView.visibility = View.GONE
        binding.mask.visibility = View.GONE
    }

}

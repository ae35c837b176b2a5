/*
 * Base screen for phone-and-code account forms. It keeps the typed phone, code and password in
 * fields, sends a verify-code request and runs a 60-second resend countdown on the verify button.
 * One TextWatcher, shared by the three inputs, copies their text into those fields on every change
 * and asks the subclass's isSubmitEnabled to set both continue views. The binding is inflated in
 * onCreateContentView. onStart then clears the form, wires the listeners and sets the first button
 * states, so every start shows an empty form. Subclasses supply the account type sent with the
 * request and the submit rule.
 */
package com.midero.homeschool.user.ui.fragment

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.ViewModelProviders
import app.viewbinding.BaseAccountBinding
import com.midero.homeschool.BaseActivity
import com.midero.homeschool.BaseFragment
import com.midero.homeschool.R
import com.midero.homeschool.user.UserBiz
import com.midero.homeschool.user.viewmodel.AccountViewModel
import com.midero.homeschool.util.MyCountDownTimer
import com.midero.homeschool.util.PhoneMasker
import com.midero.homeschool.util.net.NetResultEntity
import com.midero.homeschool.util.showToastRes
import com.midero.homeschool.util.showToastText
import com.midero.toolkit.util.KeyboardUtil

abstract class BaseAccountFragment : BaseFragment() {
    lateinit var vBinding: BaseAccountBinding
    var phone = ""
    var password = ""
    var code = ""
    val getVerifyStr by lazy{ getString(R.string.get_verify)}

    protected val accountViewModel: AccountViewModel by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        ViewModelProviders.of(this).get(AccountViewModel::class.java)
    }

    /**
     * Counts down 60000 ms in 1000 ms ticks. Each tick relabels the button: with 42 left it shows
     * "42秒后重试", and at 0 it shows the default verify text. The button stays disabled while the
     * timer runs.
     */
    protected val countDownTimer: MyCountDownTimer by lazy {
        MyCountDownTimer(
            60000L,
            1000L
        ) { leftTime ->
            vBinding.btnVerify.let {
                it.text = if (leftTime > 0) "${leftTime}秒后重试" else getVerifyStr
                it.isEnabled = !countDownTimer.isRunning()
            }
        }
    }

    private val textWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            // The phone is read only while its row is shown. Otherwise phone keeps its last value,
            // which resetForm sets to empty.
            if (vBinding.phoneLayout.visibility == View.VISIBLE)
                phone = vBinding.phoneNumberView.text.toString()
            code = vBinding.codeView.text.toString()
            password = vBinding.passwordView.text.toString()
            vBinding.btnContinueLayout.isEnabled = isSubmitEnabled()
            vBinding.btnContinueView.isEnabled = vBinding.btnContinueLayout.isEnabled
        }

        override fun afterTextChanged(s: Editable?) {
        }
    }

    abstract fun getAccountType(): String
    open fun isSubmitEnabled(): Boolean {
        return false
    }

    private fun requestVerifyCode() {
        // The first callback only re-enables the verify button. The second passes the response to
        // onVerifyResult, which starts the countdown on success.
        UserBiz.getInstance().sendVerifyCode(requireActivity() as BaseActivity,
            phone,
            getAccountType(),
            { vBinding.btnVerify.isEnabled = true },
            { entity -> onVerifyResult(entity) })
    }

    /**
     * Runs from every onStart. On a repeated start the watcher from the previous start is still
     * attached, so the setText calls below also refresh the button states.
     */
    private fun resetForm() {
        phone = ""
        code = ""
        password = ""
        if (countDownTimer.isRunning()) {
            countDownTimer.cancel()
            countDownTimer.setRunning(false)
        }
        vBinding.btnVerify.text = getVerifyStr
        vBinding.codeView.setText("")
        vBinding.phoneNumberView.setText("")
        vBinding.passwordView.setText("")
    }

    fun onVerifyResult(entity: NetResultEntity?) {
        // A null response is ignored and leaves the button as it is. A failed one shows a toast
        // and re-enables the button. Only success moves focus to the code field and starts the
        // countdown.
        val entity = entity ?: return
        if (!entity.isSuccess) {
            showToastRes(requireActivity(), R.string.verifycode_error)
            vBinding.btnVerify.isEnabled = true
            return
        }
        vBinding.codeView.requestFocus()
        KeyboardUtil.showKeyboard(vBinding.codeView)
        countDownTimer.start()
    }

    override fun onCreateContentView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        lifecycle.addObserver(countDownTimer)
        vBinding = BaseAccountBinding.inflate(inflater, container, false)
        return vBinding.root
    }

    override fun onStart() {
        super.onStart()
        resetForm()
        vBinding.cbView.setOnCheckedChangeListener { buttonView, isChecked ->
            if (isChecked) //选择状态 显示明文
                vBinding.passwordView.transformationMethod = HideReturnsTransformationMethod.getInstance()
            else //默认状态显示密码--设置文本 不可见
                vBinding.passwordView.transformationMethod = PasswordTransformationMethod.getInstance()
            vBinding.passwordView.setSelection(vBinding.passwordView.text.length)
        }
        vBinding.btnVerify.setOnClickListener {
            if (PhoneMasker.isPhoneValid(baseActivity, phone)) {
                requestVerifyCode()
            } else {
                showToastText(baseActivity, getString(R.string.phone_error))
            }
        }

        // Removed first, since onStart runs on every return to the screen: one watcher per field.
        vBinding.codeView.removeTextChangedListener(textWatcher)
        vBinding.phoneNumberView.removeTextChangedListener(textWatcher)
        vBinding.passwordView.removeTextChangedListener(textWatcher)
        vBinding.codeView.addTextChangedListener(textWatcher)
        vBinding.phoneNumberView.addTextChangedListener(textWatcher)
        vBinding.passwordView.addTextChangedListener(textWatcher)
        // Disabled here first, but a subclass's isSubmitEnabled on the next line may enable it
        // again, as BindPoneFragment does from the phone length.
        vBinding.btnVerify.isEnabled = false
        vBinding.btnContinueLayout.isEnabled = isSubmitEnabled()
        vBinding.btnContinueView.isEnabled = vBinding.btnContinueLayout.isEnabled
    }
}

/*
 * Base for login screens that send verify codes. After the first global layout it looks up the
 * code field and verify button, starts a keyboard watcher that forwards shown and hidden events to
 * overridable hooks, and binds the verify button to a code request. The phone comes from a
 * LoginViewModel scoped to the activity, so fragments of one activity share it. A successful
 * request focuses the code field and starts a 60-second countdown that relabels and disables the
 * button. onDestroyView releases the watcher and hides the keyboard.
 */
package com.midero.homeschool.user.ui.fragment

import android.graphics.Color
import android.os.Bundle
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.activityViewModels
import com.midero.homeschool.BaseActivity
import com.midero.homeschool.BaseFragment
import com.midero.homeschool.R
import com.midero.homeschool.user.UserBiz
import com.midero.homeschool.user.viewmodel.LoginViewModel
import com.midero.homeschool.util.MyCountDownTimer
import com.midero.homeschool.util.PhoneMasker
import com.midero.homeschool.util.net.NetResultEntity
import com.midero.homeschool.util.showToastRes
import com.midero.homeschool.util.showToastText
import com.midero.homeschool.view.EditTextWithDel
import com.midero.homeschool.view.KeyboardRelativeLayout
import com.midero.toolkit.util.ClickBinder
import com.midero.toolkit.util.KeyboardUtil

abstract class BaseLoginFragment : BaseFragment() {
    private var keyboardWatcher: KeyboardRelativeLayout.KeyboardWatcher? = null
    protected val getVerifyStr by lazy{ getString(R.string.get_verify)}
    protected var codeView: EditTextWithDel? = null
    protected var verifyButton: TextView? = null
    val loginViewModel: LoginViewModel by activityViewModels()
    protected val countDownTimer: MyCountDownTimer by lazy {
        MyCountDownTimer(
            60000L,
            1000L
        ) { leftTime ->
            verifyButton?.apply {
                text = if (leftTime > 0) "${leftTime}秒后重试" else getVerifyStr
                // Enabled only once the timer has stopped. The label shows the seconds left, or
                // the default text at 0.
                verifyButton?.isEnabled = !countDownTimer.isRunning()
            }
        }
    }

    companion object {
        /**
         * The bounds are inclusive: 6 to 16 characters pass, so a 5- or 17-character password
         * fails. The code must be exactly 4 characters, and the phone check takes only a length,
         * 11.
         */
        fun isValidPassword(pwd: String) = 6 <= pwd.length && pwd.length <= 16
        fun isValidCode(code: String) = 4 == code.length
        fun isValidPhone(length:Int) = 11 == length
    }

    /**
     * Link style for clickable text: a fixed default color that a subclass may replace, with no
     * underline. Subclasses supply onClick.
     */
    abstract class ColoredClickableSpan(private val color: Int = Color.parseColor("#777B8B")) : ClickableSpan() {
        override fun updateDrawState(ds: TextPaint) {
            ds.color = color
            ds.isUnderlineText = false
        }
    }

    /**
     * Subclasses may override this to look up more views. A missing id leaves the field null, and
     * the verify binding below is skipped when verifyButton is null.
     */
    open fun initViews(){
        codeView = rootView?.findViewById(R.id.et_verify_view)
        verifyButton = rootView?.findViewById(R.id.btn_verify)
    }


    // 软件盘出现时
    protected open fun onKeyboardShown(keyboardHeight: Int) {
    }

    protected open fun onKeyboardHidden() {
    }

    abstract fun getVerifyCodeType(): String

    override fun onGlobalLayoutComplete() {
        initViews()
        keyboardWatcher = KeyboardRelativeLayout.KeyboardWatcher(rootView).apply {
            setKeyboardListener(object : KeyboardRelativeLayout.KeyboardListener {
                override fun onKeyboardShown(height: Int) {
                    this@BaseLoginFragment.onKeyboardShown(height)
                }

                override fun onKeyboardHidden() {
                    this@BaseLoginFragment.onKeyboardHidden()
                }
            })
        }
        if (verifyButton != null) {
            ClickBinder.bind(verifyButton!!) {
                // Disabled before the check so repeated taps cannot send a second request. The
                // invalid-phone branch and the first request callback both enable it again.
                verifyButton!!.isEnabled = false
                if(PhoneMasker.isPhoneValid(baseActivity, loginViewModel.phone)){
                    UserBiz.getInstance().sendVerifyCode(requireActivity() as BaseActivity,
                        loginViewModel.phone, getVerifyCodeType(),
                        { verifyButton!!.isEnabled = true },
                        { entity -> onVerifyResult(entity) })
                }else{
                    verifyButton!!.isEnabled = true
                    showToastText(baseActivity,getString(R.string.phone_error))
                }
            }
        }
    }

    fun onVerifyResult(entity: NetResultEntity?){
        val entity = entity ?: return
        if (!entity.isSuccess) {
            showToastRes(requireActivity(), R.string.verifycode_error)
            verifyButton?.isEnabled = true
            return
        }
        codeView?.requestFocus()
        KeyboardUtil.showKeyboard(codeView!!)
        countDownTimer.start()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        lifecycle.addObserver(countDownTimer)
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Cleared so that the next layout pass creates a fresh watcher for the new view.
        keyboardWatcher?.let {
            it.release()
            keyboardWatcher = null
        }
        KeyboardUtil.hideKeyboard(activity)
    }
}

/*
 * Screen for clearing the parent lock with a verification code requested for the logged-in user's
 * phone. onCreate shows the masked phone number, watches the shared lock state so the page closes
 * once no lock is set, and wires the two buttons. Requesting a code disables the send button;
 * onVerifyResult either re-enables it on failure or starts a countdown that keeps it disabled. The
 * clear button works only with a 4-character code, which goes to the view model.
 */
package com.midero.homeschool.user.ui.activity

import android.os.Bundle
import androidx.lifecycle.ViewModelProviders
import com.alibaba.android.arouter.facade.annotation.Route
import com.alibaba.android.arouter.launcher.ARouter
import com.midero.homeschool.BaseActivity
import com.midero.homeschool.R
import com.midero.homeschool.bindString
import com.midero.homeschool.user.UserBiz
import com.midero.homeschool.user.bean.ParentLock
import com.midero.homeschool.user.viewmodel.ParentLockViewModel
import com.midero.homeschool.util.MyCountDownTimer
import com.midero.homeschool.util.PhoneMasker
import com.midero.homeschool.util.net.NetResultEntity
import com.midero.homeschool.util.showToastRes
import com.midero.toolkit.util.ClickBinder
import com.midero.toolkit.util.KeyboardUtil
import kotlinx.android.synthetic.main.activity_parent_lock_clear.*
import com.jakewharton.rxbinding2.widget.RxTextView

@Route(
    group = "needLogin",
    path = "/needLogin/ParentLockClear"
)
class ParentLockClearActivity : BaseActivity() {

    val viewModel by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        ViewModelProviders.of(this).get(ParentLockViewModel::class.java)
    }

    val verifyText by bindString(R.string.get_verify)

    private val countDownTimer: MyCountDownTimer by lazy {
        MyCountDownTimer(60000L, 1000L) {
            // Shows the remaining count while it is above zero, else restores the original label.
            btnVerify.text = if (it > 0) {
                "${it}秒后重试"
            } else {
                verifyText
            }
            // Stays disabled for the whole countdown, so codes cannot be re-requested early.
            btnVerify.isEnabled = countDownTimer.hasFinish
        }
    }

    // Leaves the page when no parent lock is set
    private fun handleParentLockState(lock: ParentLock?) {
        // A null lock also counts as not set, because null != true.
        if (lock?.hasSet() != true)
            goBack()
    }
    companion object {
        fun openPage() {
            val bundle = Bundle()
            // Navigates through the same path as the @Route annotation, with an empty bundle.
            ARouter.getInstance().build("/needLogin/ParentLockClear").with(bundle).navigation()
        }
    }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        setContentView(R.layout.activity_parent_lock_clear)
        val title = getString(R.string.parent_lock_clear1)
        setPageTitle(title)
        // Registered as a lifecycle observer so the timer follows this activity's lifecycle.
        lifecycle.addObserver(countDownTimer)
        val userInfo = UserBiz.getInstance().getUserInfo()
        phoneNumberView.text =
            "${getString(R.string.phone)}： ${PhoneMasker.mask(this, userInfo?.phone ?: "")}"
        ParentLockViewModel.lockLiveData.observe(this) {
            handleParentLockState(it)
        }
        RxTextView.textChanges(etVerifyView).subscribe {
            // Exactly 4 characters enables clearing; shorter or longer input dims the button to
            // 0.48 alpha.
            btnClearPwd.isEnabled = etVerifyView.text.length == 4
            if (btnClearPwd.isEnabled) {
                btnClearPwd.alpha = 1f
            } else {
                btnClearPwd.alpha = 0.48f
            }
        }
        ClickBinder.bind(btnVerify) {
            // Disabled until the request returns; the first callback re-enables it.
            btnVerify.isEnabled = false
            UserBiz.getInstance().sendVerifyCode(this, userInfo?.phone ?: "", "parent-lock", {
                btnVerify.isEnabled = true
            }) {
                onVerifyResult(it)
            }
        }
        ClickBinder.bind(btnClearPwd) {
            viewModel.clearPwdByPhoneCode(this, etVerifyView.text.toString())
        }
    }

    fun onVerifyResult(result: NetResultEntity?) {
        if (result == null) {
            // A null result changes nothing, so the button keeps its current state.
            return
        }
        if (!result.isSuccess) {
            showToastRes(R.string.verifycode_error)
            btnVerify.isEnabled = true
        } else {
            etVerifyView.requestFocus()
            KeyboardUtil.showKeyboard(etVerifyView)
            countDownTimer.start()
        }
    }
}

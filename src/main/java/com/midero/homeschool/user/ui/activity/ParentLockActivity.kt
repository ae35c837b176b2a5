/*
 * Shows the parent lock page and switches it between set-up and lock-on states. onCreate wires the
 * digit input, the close button and the forgot-password button, then follows the shared lock state
 * and starts its load. It also watches the user info to lay a bind-phone fragment over the page
 * when the user has no phone.
 */
package com.midero.homeschool.user.ui.activity

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import com.alibaba.android.arouter.facade.annotation.Route
import com.alibaba.android.arouter.launcher.ARouter
import com.midero.homeschool.BaseActivity
import com.midero.homeschool.R
import com.midero.homeschool.user.UserBiz
import com.midero.homeschool.user.bean.ParentLock
import com.midero.homeschool.user.ui.fragment.ParentLockBindPhoneFragment
import com.midero.homeschool.user.viewmodel.ParentLockViewModel
import com.midero.homeschool.view.CodeInputView

/**
 * Parent lock setting: without a lock the 4 digits entered become the lock; with a lock it can be
 * turned off after the current password is entered, or cleared by SMS code (forgotten password).
 */
@Route(group = "needLogin", path = "/needLogin/parentLock")
class ParentLockActivity : BaseActivity() {
    companion object {
        fun launch() {
            ARouter.getInstance().build("/needLogin/parentLock").navigation()
        }
    }

    private val viewModel: ParentLockViewModel by lazy {
        ViewModelProvider(this)[ParentLockViewModel::class.java]
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_parent_lock)
        setPageTitle(getString(R.string.parent_lock))
        val codeInputView = findViewById<CodeInputView>(R.id.codeInputView)
        codeInputView.setInputListener(object : CodeInputView.InputCompleteListener {
            override fun onInputComplete(str: StringBuilder, inputResult: Int) {
                // The lock is saved only when the text length equals the inputResult the view
                // reports. Other calls change nothing.
                if (str.length == inputResult) {
                    viewModel.saveParentLockPwd(this@ParentLockActivity, str.toString())
                }
            }
        })
        findViewById<View>(R.id.btnCloseLock).setOnClickListener {
            ParentLockViewModel.showParentLockCheck(this) {
                // This runs only once showParentLockCheck calls the block. The lock number comes
                // from the shared LiveData, or "" when none has been loaded.
                viewModel.clearPwdByPwd(this, ParentLockViewModel.lockLiveData.value?.lockNumber ?: "")
            }
        }
        findViewById<View>(R.id.btnForgetPwd).setOnClickListener {
            ARouter.getInstance().build("/needLogin/ParentLockClear").navigation()
        }
        // The lock state lives on the ParentLockViewModel class, not on viewModel, so a change
        // made on another screen also redraws this page.
        ParentLockViewModel.lockLiveData.observe(this) { showLock(it) }
        ParentLockViewModel.loadParentLockInfo(this)
        // The overlay is shown only for a known user without a phone. A null user, like one with a
        // phone, has it removed.
        UserBiz.getInstance().observeUserInfo(this) { showBindPhone(it != null && it.phone.isNullOrEmpty()) }
    }

    /** Without a phone the lock could not be cleared by SMS code: the page asks to bind one first. */
    private fun showBindPhone(show: Boolean) {
        // Any fragment in the content container counts as shown, so the overlay is added at most
        // once, including after recreation restores it.
        val shown = supportFragmentManager.findFragmentById(android.R.id.content)
        if (show && shown == null) {
            supportFragmentManager.beginTransaction().add(android.R.id.content, ParentLockBindPhoneFragment()).commit()
        } else if (!show && shown != null) {
            supportFragmentManager.beginTransaction().remove(shown).commit()
        }
    }

    private fun showLock(lock: ParentLock?) {
        // A null lock, or one where hasSet() is false, shows set-up mode: input visible, close and
        // forgot buttons hidden.
        val set = lock != null && lock.hasSet()
        findViewById<TextView>(R.id.tvLockState).setText(if (set) R.string.parent_lock_on else R.string.parent_lock_set_hint)
        findViewById<CodeInputView>(R.id.codeInputView).apply {
            // The input is emptied on every redraw, so digits just entered do not stay in the box.
            setText("")
            visibility = if (set) View.GONE else View.VISIBLE
        }
        findViewById<View>(R.id.btnCloseLock).visibility = if (set) View.VISIBLE else View.GONE
        findViewById<View>(R.id.btnForgetPwd).visibility = if (set) View.VISIBLE else View.GONE
    }
}

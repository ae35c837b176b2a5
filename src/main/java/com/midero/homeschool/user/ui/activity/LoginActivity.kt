/*
 * Hosts the login flow reached through the "/me/login" route. On a fresh start a StartFragment is
 * added as the base screen, and later screens replace it through switchFragment with slide
 * animations and back-stack entries that goBack pops. Screen requests arrive as integer codes
 * through the view model's open-window callback and are dispatched to its open methods. On finish
 * the outcome is posted on the EventBus as LoginComplete(1) when UserBiz holds user info, or
 * LoginComplete(2) otherwise. If the launching intent asked for it, finish also routes on to a
 * stored path.
 */
package com.midero.homeschool.user.ui.activity

import android.os.Bundle
import android.view.WindowManager
import androidx.activity.viewModels
import androidx.fragment.app.FragmentTransaction
import com.alibaba.android.arouter.facade.annotation.Route
import com.alibaba.android.arouter.launcher.ARouter
import com.midero.homeschool.BaseActivity
import com.midero.homeschool.R
import com.midero.homeschool.postDelayedOnAppHandler
import com.midero.homeschool.user.UserBiz
import com.midero.homeschool.user.event.LoginComplete
import com.midero.homeschool.user.ui.fragment.BaseLoginFragment
import com.midero.homeschool.user.ui.fragment.StartFragment
import com.midero.homeschool.user.viewmodel.LoginViewModel
import com.midero.homeschool.util.EventBus
import com.midero.homeschool.util.LogUtil
import app.viewbinding.ActivityLoginBinding

/**
 * @description     用户中心 - 登录
 */
@Route(path = "/me/login")
class LoginActivity : BaseActivity() {

    private val viewModel: LoginViewModel by viewModels<LoginViewModel>()
    /**
     * The binding is created on first access in onCreate, when the activity's layoutInflater is
     * available.
     */
    private val binding by lazy<ActivityLoginBinding> {
        ActivityLoginBinding.inflate(layoutInflater)
    }

    /**
     * The four animations are enter and exit for a forward transaction, then enter and exit when
     * that entry is popped from the back stack.
     */
    private fun beginFragmentTransaction(): FragmentTransaction {
        return this@LoginActivity.supportFragmentManager
            .beginTransaction()
            .setCustomAnimations(
                R.anim.in_from_right,
                R.anim.out_to_left,
                R.anim.in_from_left,
                R.anim.out_to_right
            )
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState).also {
            // ADJUST_RESIZE shrinks the window while the soft keyboard is open.
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
            setContentView(binding.root)
            viewModel.setOpenWindowEvent {
                val firstUIIndex = 1
                LogUtil.i("setOpenWindowEvent:$it")
                // Codes start at 1. For example, 3 (firstUIIndex + 2) opens forgot-password, and
                // any code outside 1..7 is ignored.
                when (it) {
                    (firstUIIndex) -> viewModel.openPhoneLogin(this)
                    (firstUIIndex + 1) -> viewModel.openPasswordLogin(this)
                    (firstUIIndex + 2) -> viewModel.openForgotPassword(this)
                    (firstUIIndex + 3) -> viewModel.openRegister(this)
                    (firstUIIndex + 4) -> viewModel.openAgreement(this)
                    (firstUIIndex + 5) -> viewModel.openPrivacy(this)
                    (firstUIIndex + 6) -> viewModel.openQuickLogin(this)
                }
            }
            // Only on a fresh start: after recreation the fragment manager restores the screens.
            if (savedInstanceState == null) {
                showStartFragment()
            }
        }

    }

    /**
     * Holds the StartFragment created here. It stays null after recreation because
     * showStartFragment is skipped then.
     */
    private var startFragment: StartFragment? = null
    private fun showStartFragment() {
        supportFragmentManager.beginTransaction().apply {
            val fragment = StartFragment().also {
                startFragment = it
            }
            // This transaction is not added to the back stack, so the start screen is the base
            // that popBackStack never removes.
            add(
                R.id.rootView,
                fragment
            )
        }.commit()
    }

    override fun goBack() {
        // This only pops screens pushed by switchFragment; on the start screen the call does
        // nothing.
        if (supportFragmentManager.backStackEntryCount >= 1) {
            supportFragmentManager.popBackStack()
        }
    }

    override fun finish() {
        super.finish()
        // Non-null user info counts as a successful login, and the same value gates the redirect
        // below.
        var data = UserBiz.getInstance().getUserInfo()
        EventBus.post(
            LoginComplete(
                if (null != data) {
                    //登录成功
                    1
                } else {
                    //取消登录
                    2
                }
            )
        )
        var bundle = intent?.extras
        // The redirect requires a logged-in user and the presence of the
        // NEED_TO_TARGET_UI_AFTER_LOGIN key (its value is not read); the target comes from
        // AROUTE_PATH.
        if (null != data && null != bundle && bundle.containsKey("NEED_TO_TARGET_UI_AFTER_LOGIN")) {
            val aroutePath = bundle.getString("AROUTE_PATH")
            if (!aroutePath.isNullOrEmpty()) {
                // The navigation is posted with zero delay, so it runs on a later pass of the app
                // handler, after finish has returned.
                this.postDelayedOnAppHandler({
                    navigateToPath(aroutePath)
                }, 0L)
            }
        }
    }

    /**
     * Synchronized on the activity instance, and a null target is ignored. Each switch is added to
     * the back stack so goBack returns to the previous screen.
     */
    @Synchronized
    fun switchFragment(targetFragment: BaseLoginFragment?) {
        if (null == targetFragment) {
            return
        }
        beginFragmentTransaction()
            .replace(
                R.id.rootView,
                targetFragment
            )
            .addToBackStack(null)
            .commit()
    }

    companion object {
        fun navigateToLogin() {
            navigateToPath(
                aroutePath = "/me/login"
            )
        }

        /**
         * Builds and starts an ARouter navigation without passing a context.
         */
        private fun navigateToPath(aroutePath: String) {
            ARouter
                .getInstance()
                .build(aroutePath)
                .navigation()
        }
    }
}

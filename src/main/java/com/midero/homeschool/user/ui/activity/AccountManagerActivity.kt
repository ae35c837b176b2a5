/*
 * Shows the logged-in user's account state and sends each account change to a fragment, a dialog
 * or an AccountViewModel call. observeUserStatus keeps the screen in step with UserBiz: each
 * non-null user update chooses which phone, password, QQ and WeChat rows are visible, and passes
 * the phone to the view model. The phone and password rows open one of three fragments in
 * flFragment through an animated replace that goes on the back stack. The unbind buttons ask for
 * confirmation first. If unbinding WeChat would leave no phone and no QQ, a second
 * UnbindConfirmDialog follows, and a logout comes after the unbind. Successful results on
 * resultLiveData show a bind or unbind toast.
 */
package com.midero.homeschool.user.ui.activity

import android.os.Bundle
import android.text.TextUtils
import android.view.View
import androidx.fragment.app.FragmentTransaction
import androidx.lifecycle.ViewModelProvider
import app.viewbinding.ActivityAccountManagerBinding
import com.alibaba.android.arouter.facade.annotation.Route
import com.alibaba.android.arouter.launcher.ARouter
import com.midero.homeschool.BaseActivity
import com.midero.homeschool.R
import com.midero.homeschool.main.ui.view.CustomDialog
import com.midero.homeschool.user.UserBiz
import com.midero.homeschool.user.bean.UserInfo
import com.midero.homeschool.user.ui.fragment.BaseAccountFragment
import com.midero.homeschool.user.ui.fragment.BindPoneFragment
import com.midero.homeschool.user.ui.fragment.ModifyPasswordFragment
import com.midero.homeschool.user.ui.fragment.ModifyPoneFragment
import com.midero.homeschool.user.ui.fragment.UnbindConfirmDialog
import com.midero.homeschool.user.viewmodel.AccountViewModel
import com.midero.homeschool.util.PhoneMasker
import com.midero.homeschool.util.showToastRes
import com.midero.toolkit.util.singleClick

/**
 * 帐号管理
 */
@Route(group = "needLogin", path = "/needLogin/accountManager")
class AccountManagerActivity : BaseActivity() {
    /**
     * Each fragment is created once per activity instance, so tapping the same row again shows the
     * same fragment object.
     */
    private val modifyPoneFragment = ModifyPoneFragment()
    private val modifyPasswordFragment = ModifyPasswordFragment()
    private val bindPoneFragment = BindPoneFragment()
    /**
     * Scoped to this activity by ViewModelProvider, so one instance holds the current phone and
     * the bind step for the whole screen.
     */
    private val accountViewModel : AccountViewModel by lazy (LazyThreadSafetyMode.SYNCHRONIZED) {
        ViewModelProvider(this)[AccountViewModel::class.java]
    }
    /**
     * Inflated on first access; setContentView in onCreate is that first access, so later reads
     * all see the attached views.
     */
    val vBinding : ActivityAccountManagerBinding by lazy {
        ActivityAccountManagerBinding.inflate(this.layoutInflater)
    }

    /**
     * Set only when a non-null user arrives in observeUserStatus; the unbind click handlers read
     * it, and reading it before that first update throws UninitializedPropertyAccessException.
     */
    private lateinit var loginUser : UserInfo

    private fun beginFragmentTransaction(): FragmentTransaction {
        // Enter and exit animations for the push, followed by the reverse pair used when the back
        // stack pops, so Back slides the other way.
        return supportFragmentManager.beginTransaction().setCustomAnimations(R.anim.in_from_right, R.anim.out_to_left, R.anim.in_from_left, R.anim.out_to_right)
    }

    private fun observeUserStatus(){
        // A null user is skipped, so the rows keep whatever state they were last given.
        UserBiz.getInstance().observeUserInfo(this){
            it?.let { user ->
                loginUser = user
                // A null or empty phone shows the bind row and the unbound hint, and hides the
                // masked number and the modify-phone and modify-password rows.
                if(loginUser.phone.isNullOrEmpty()){
                    vBinding.tvPhone.visibility = View.GONE
                    vBinding.bindPhoneView.visibility = View.VISIBLE
                    vBinding.modifyPhoneView.visibility = View.GONE
                    vBinding.modifyPasswordView.visibility = View.GONE
                    vBinding.phoneUnboundView.visibility = View.VISIBLE
                }else{
                    vBinding.tvPhone.visibility = View.VISIBLE
                    vBinding.bindPhoneView.visibility = View.GONE
                    vBinding.modifyPhoneView.visibility = View.VISIBLE
                    vBinding.phoneUnboundView.visibility = View.GONE
                    vBinding.modifyPasswordView.visibility = View.VISIBLE
                    // The !! cannot fail here because this branch runs only for a non-empty phone;
                    // the label gets the masked number while the view model gets the raw one.
                    vBinding.tvPhone.text = PhoneMasker.mask(this, loginUser.phone!!)
                    accountViewModel.setCurrentPhone(loginUser.phone!!)
                }

                // For QQ and for WeChat, exactly one of the bind and unbind buttons is visible,
                // chosen by whether that union id is non-empty.
                if (!loginUser.qqUnionid.isNullOrEmpty()){
                    vBinding.tvUnBindQQ.visibility = View.VISIBLE
                    vBinding.tvBindQQ.visibility = View.GONE
                }else{
                    vBinding.tvUnBindQQ.visibility = View.GONE
                    vBinding.tvBindQQ.visibility = View.VISIBLE
                }
                if (!loginUser.wxUnionid.isNullOrEmpty()){
                    vBinding.tvUnBindWeChat.visibility = View.VISIBLE
                    vBinding.tvBindWeChat.visibility = View.GONE
                }else{
                    vBinding.tvUnBindWeChat.visibility = View.GONE
                    vBinding.tvBindWeChat.visibility = View.VISIBLE
                }
                vBinding.tvUid.text = "UID:  " + loginUser.numId
            }
        }
    }

    @Synchronized
    private fun showFragment(fragment: BaseAccountFragment?) {
        fragment?:return
        vBinding.flFragment.visibility = View.VISIBLE
        beginFragmentTransaction().run {
            replace(R.id.flFragment, fragment)
            addToBackStack(null)
            commit()
        }
    }

    /**
     * On confirm, step 1 does nothing and step 2 unbinds WeChat and then logs out through UserBiz;
     * any other value also does nothing.
     */
    private fun showUnBindConfirmUI(step : Int) {
        UnbindConfirmDialog().apply {
            onTick(accountViewModel.getBindStep())
            listener = object : UnbindConfirmDialog.OnConfirmListener{
                override fun onConfirm() {
                    fun exitFunc(){
                        UserBiz.getInstance().loginOut(this@AccountManagerActivity){
                        }
                    }
                    when(step){
                        1 -> { //解绑QQ 用户只绑定了QQ
                            //不做处理
                        }
                        2 -> { //解绑微信 完成解绑后退出登录 用户只绑定了微信
                            accountViewModel.unBindWeChat(this@AccountManagerActivity){ exitFunc() }
                        }
                    }
                }
            }
        }.show(supportFragmentManager,"")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(vBinding.root)
        val mainTitle = getString(R.string.account_manager_str)
        setPageTitle(mainTitle)
        vBinding.modifyPhoneView.setOnClickListener { showFragment(modifyPoneFragment) }
        vBinding.modifyPasswordView.setOnClickListener { showFragment(modifyPasswordFragment) }
        vBinding.bindPhoneView.setOnClickListener { showFragment(bindPoneFragment) }
        vBinding.tvBindQQ.singleClick { //点击后不做处理
        }
        // The bind and unbind buttons use singleClick; binding WeChat goes straight to the view
        // model with this activity.
        vBinding.tvBindWeChat.singleClick { accountViewModel.bindWeChat(this) }
        vBinding.tvUnBindQQ.singleClick {
            // On confirm, step 1 opens only when the user has neither a phone nor a WeChat union
            // id; in every other case confirming does nothing here.
            CustomDialog.show(this, R.string.unbind_qq_title, R.string.unbind_qq_warring, R.string.ok_operation, R.string.cancel, {dialog, _ ->
                if (TextUtils.isEmpty(loginUser.phone)) {
                    if (TextUtils.isEmpty(loginUser.wxUnionid)) {
                        showUnBindConfirmUI(1)
                    }
                }

            }, null, false)
        }
        vBinding.tvUnBindWeChat.singleClick {
            // When WeChat is the only sign-in left (no phone and no QQ), the extra confirm with
            // logout runs; otherwise the unbind starts at once with an empty callback.
            CustomDialog.show(this, R.string.unbind_wechat_title, R.string.unbind_wechat_warring, R.string.ok_operation, R.string.cancel, {dialog, _ ->
                if (TextUtils.isEmpty(loginUser.phone) && TextUtils.isEmpty(loginUser.qqUnionid)) {
                    showUnBindConfirmUI(2)
                } else {
                    accountViewModel.unBindWeChat(this) {}
                }
            }, null, false)
        }
        accountViewModel.resultLiveData.observe(this){
            // The text is bind_success if isWeChatBinding() is true when the result arrives, and
            // unbind_success otherwise; null or failed results show no toast.
            if(it?.isSuccess == true){
                showToastRes(this, if (accountViewModel.isWeChatBinding()) R.string.bind_success else R.string.unbind_success )
            }
        }
        // Registered after the click listeners are set; loginUser stays unset until the first
        // non-null user arrives.
        observeUserStatus()
    }

    companion object {
        fun start(activity: BaseActivity) {
            val bundle = Bundle()
            // Navigates by the path declared on the class, passing an empty bundle.
            ARouter.getInstance().build("/needLogin/accountManager").with(bundle).navigation()
        }
    }

}

package com.midero.homeschool.user.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.google.gson.JsonObject
import com.midero.homeschool.BaseActivity
import com.midero.homeschool.R
import com.midero.homeschool.main.ui.activity.WebViewActivity
import com.midero.homeschool.system.AppConfig
import com.midero.homeschool.thirdparty.WxHelper
import com.midero.homeschool.user.UserBiz
import com.midero.homeschool.user.bean.UserInfo
import com.midero.homeschool.user.ui.activity.LoginActivity
import com.midero.homeschool.user.ui.fragment.*
import com.midero.homeschool.util.EventBus
import com.midero.homeschool.util.PhoneMasker
import com.midero.homeschool.util.net.HttpRequester
import com.midero.homeschool.util.net.NetResultEntity
import com.midero.homeschool.util.showToastRes
import com.midero.homeschool.util.showToastText
import com.midero.toolkit.util.coroutine.CoroutineHelper
import events.LoginSuccessEvent
import java.lang.ref.WeakReference

/**
 * State and steps of the login screen, shared by LoginActivity and its fragments. The phone
 * number typed in the phone forms is kept here; the next screen is chosen here.
 */
class LoginViewModel(application: Application) : AndroidViewModel(application) {
    var phone: String = ""
    /** Whether the checked phone's account has a password: its password link logs in, else sets one. */
    private var hasPwd = false
    private var openWindowEvent: ((Int) -> Unit)? = null
    private var host: WeakReference<LoginActivity>? = null

    /**
     * window codes: 1 phone, 2 password, 3 forgot password, 4 register, 5 agreement, 6 privacy,
     * 7 quick login.
     */
    fun setOpenWindowEvent(event: (Int) -> Unit) {
        openWindowEvent = event
    }

    fun selectLoginType(window: Int) {
        openWindowEvent?.invoke(window)
    }

    /**
     * Re-checks the one-tap (carrier) login on each visit of the start and phone screens. The app
     * has no one-tap login SDK, so there is nothing to re-check.
     */
    fun refresh() {
    }

    fun openPhoneLogin(act: LoginActivity) {
        showFragment(act, PhoneLoginFragment())
    }

    fun openPasswordLogin(act: LoginActivity) {
        showFragment(act, AccountLoginPwdFragment())
    }

    fun openForgotPassword(act: LoginActivity) {
        showFragment(act, AccountForgetPwdFragment())
    }

    fun openRegister(act: LoginActivity) {
        showFragment(act, AccountRegistFragment())
    }

    fun openAgreement(act: LoginActivity) {
        WebViewActivity.startWithUrl(act, AppConfig.agreementUrl())
    }

    fun openPrivacy(act: LoginActivity) {
        WebViewActivity.startWithUrl(act, AppConfig.privacyUrl())
    }

    /**
     * Without a one-tap login SDK, quick login is the phone + code login.
     */
    fun openQuickLogin(act: LoginActivity) {
        openPhoneLogin(act)
    }

    private fun showFragment(act: LoginActivity, fragment: BaseLoginFragment) {
        host = WeakReference(act)
        act.switchFragment(fragment)
    }

    /**
     * Own numbering of the password screens: 0 password login (set password for an account without
     * one), 1 code login, 2 forgot password.
     */
    fun switchMode(mode: Int) {
        val act = host?.get() ?: return
        when (mode) {
            0 -> showFragment(act, if (hasPwd) AccountLoginPwdFragment() else AccountSetPwdFragment())
            1 -> showFragment(act, AccountLoginCodeFragment())
            2 -> showFragment(act, AccountForgetPwdFragment())
        }
    }

    /**
     * Checks whether the phone has an account, sends the code for login or for registration and
     * opens the code-login or register screen. done runs once the step has ended either way.
     */
    fun requestVerifyCode(done: () -> Unit) {
        val act = host?.get()
        if (act == null) {
            done()
            return
        }
        val number = phone
        UserBiz.getInstance().checkPhoneBound(act, number) { entity ->
            if (!entity.isSuccess) {
                done()
                if (entity.hasError()) act.showToastText(entity.errorMessage)
                else act.showToastRes(R.string.verifycode_error)
                return@checkPhoneBound
            }
            val data = entity.getData()
            val registered = data != null && data.isJsonObject &&
                    data.asJsonObject.get("registered")?.takeIf { !it.isJsonNull }?.asBoolean == true
            hasPwd = registered && data!!.asJsonObject.get("hasPwd")?.takeIf { !it.isJsonNull }?.asBoolean == true
            UserBiz.getInstance().sendVerifyCode(act, number, if (registered) "login" else "register", {
                done()
            }) {
                done()
                showFragment(act, if (registered) AccountLoginCodeFragment() else AccountRegistFragment())
            }
        }
    }

    /**
     * The masked phone number shown on the password screens.
     */
    fun getHintText(): String {
        return PhoneMasker.mask(getApplication(), phone)
    }

    fun loginByCode(code: String, complete: (UserInfo?) -> Unit) {
        UserBiz.getInstance().codeLogin(getApplication(), phone, code, complete)
    }

    fun loginByPassword(pwd: String, complete: (UserInfo?) -> Unit) {
        UserBiz.getInstance().pwdLogin(getApplication(), phone, pwd, complete)
    }

    fun register(code: String, pwd: String, complete: (UserInfo?) -> Unit) {
        UserBiz.getInstance().register(getApplication(), phone, code, pwd, complete)
    }

    fun setPassword(code: String, pwd: String, complete: (UserInfo?) -> Unit) {
        UserBiz.getInstance().resetPassword(getApplication(), phone, code, pwd, complete)
    }

    /**
     * complete gets the result on success only (UserBiz.bindPhone).
     */
    fun bindPhone(act: BaseActivity, phone: String, code: String, complete: (Any?) -> Unit) {
        UserBiz.getInstance().bindPhone(act, phone, code) {
            complete(it)
        }
    }

    /**
     * WeChat authorisation, then login with its temporary code. A WeChat account without a phone
     * goes on to the add-phone screen.
     */
    fun loginWithWechat(act: BaseActivity) {
        WxHelper(act).requestAuth { code ->
            if (code.isEmpty()) {
                act.showToastText("授权失败")
                return@requestAuth
            }
            act.showLoading()
            CoroutineHelper.execute(block = {
                val para = JsonObject()
                para.addProperty("appid", "YOUR_WECHAT_APP_ID")
                para.addProperty("tempCode", code)
                NetResultEntity.parse(
                    HttpRequester.RequestBuilder(act, AppConfig.getWechatLoginUrl())
                        .setService("usercenter")
                        .setMethod(3)
                        .setJsonBody(para.toString())
                        .execute()
                )
            }, onResult = { entity ->
                UserBiz.getInstance().handleLoginResult(act, entity, 2) { ui ->
                    act.hideLoading()
                    if (ui == null) {
                        if (entity.hasError()) act.showToastText(entity.errorMessage)
                    } else if (ui.phone.isNullOrEmpty() && act is LoginActivity) {
                        showFragment(act, ThirdPlatformAddPhoneFragment())
                    } else {
                        EventBus.post(LoginSuccessEvent())
                        act.finish()
                    }
                }
            }, error = { _, _ ->
                act.hideLoading()
            })
        }
    }
}

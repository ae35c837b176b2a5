/*
 * Runs account actions for an activity: binding or changing a phone, resetting the password, and
 * binding or unbinding WeChat. Most actions pass their inputs to UserBiz and, in its callback,
 * show a toast and call goBack, or publish the result on resultLiveData. WeChat binding has two
 * stages: WxHelper.requestAuth yields a temporary code, then a coroutine posts it to the bind URL,
 * and ErrorCodeChecker inspects the response.
 */
package com.midero.homeschool.user.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import com.google.gson.JsonObject
import com.midero.homeschool.BaseActivity
import com.midero.homeschool.R
import com.midero.homeschool.main.ui.view.CustomDialog
import com.midero.homeschool.system.AppConfig
import com.midero.homeschool.thirdparty.WxHelper
import com.midero.homeschool.user.UserBiz
import com.midero.homeschool.user.bean.UserInfo
import com.midero.homeschool.util.net.HttpRequester
import com.midero.homeschool.util.net.NetResultEntity
import com.midero.homeschool.util.showToastRes
import com.midero.homeschool.util.showToastText
import com.midero.toolkit.util.GsonHelper
import com.midero.toolkit.util.coroutine.CoroutineError
import com.midero.toolkit.util.coroutine.CoroutineHelper

class AccountViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Set only by the unbind callback and by saving user info after a WeChat bind.
     */
    val resultLiveData = MutableLiveData<NetResultEntity>()
    /**
     * Starts at 0 and is set to 2 when bindWeChat begins; nothing here resets it.
     */
    private var bindStep = 0
    private var weChatBinding = true

    fun bindPhone(act: BaseActivity, phone: String, code: String) {
        UserBiz.getInstance().bindPhone(act, phone, code) {
            showToastRes(act, R.string.bind_success)
            act.goBack()
        }
    }

    fun modifyPassword(act: BaseActivity, password: String, code: String) {
        val biz = UserBiz.getInstance()
        // With no cached user the method returns without a toast or a request.
        val user = biz.getUserInfo() ?: return
        val phone = user.phone!!
        biz.resetPassword(act, phone, code, password) {
            // A failed reset gives null and leaves the form open.
            if (it != null) {
                showToastRes(act, R.string.modify_succeed)
                act.goBack()
            } else showToastRes(act, R.string.modify_failed)
        }
    }

    /**
     * 修改手机号
     */
    fun modifyPhone(act: BaseActivity, phone: String, code: String) {
        UserBiz.getInstance().bindPhone(act, phone, code) {
            act.hideLoading()
            // A null or unsuccessful result only hides the loading indicator and keeps the screen
            // open.
            if (it != null && it.isSuccess) {
                showToastRes(act, R.string.modify_succeed)
                act.goBack()
            }
        }
    }

    fun setCurrentPhone(phone: String) {
    }

    fun getBindStep(): Int {
        return bindStep
    }

    fun isWeChatBinding(): Boolean {
        return weChatBinding;
    }

    fun unBindWeChat(act: BaseActivity, complete: () -> Unit) {
        // Set before the request, so it stays false even if the unbind call fails.
        weChatBinding = false;

        UserBiz.getInstance().unBindWeChat(act) {
            act.hideLoading()
            resultLiveData.value = it
            complete()
        }
    }

    fun bindWeChat(activity: BaseActivity) {
        weChatBinding = true;
        bindStep = 2;
        activity.showLoading()
        val wxHelper = WxHelper(activity)

        // Called only with a non-empty auth code; ErrorCodeChecker can abort the request into the
        // error callback below.
        var bindFunc = fun(code: String) {
            CoroutineHelper.execute(block = {
                val para = JsonObject()
                para.addProperty("appid", "YOUR_WECHAT_APP_ID")
                para.addProperty("tempCode", code)

                HttpRequester.RequestBuilder(activity, AppConfig.getWechatBindUrl())
                    .setService("usercenter")
                    .setJsonBody(para.toString())
                    .setMethod(2)
                    .execute(ErrorCodeChecker()).run { NetResultEntity.parse(this) }
            }, success = {
                activity.hideLoading()

                var user = GsonHelper.fromJson(UserInfo::class.java, it.dataAsString, "user")
                var userInfo = UserBiz.getInstance().getUserInfo()
                if (userInfo != null && user != null) {
                    // Only the union id is copied onto the cached user, so its other fields stay
                    // as they are, and then the merged user is saved.
                    userInfo.wxUnionid = user.wxUnionid
                    UserBiz.getInstance().saveUserInfo(activity, userInfo) {
                        resultLiveData.value = it
                    }
                }
                Unit
            }, error = { msg, throwable ->

                activity.hideLoading()
                if (throwable is CoroutineError) {
                    // Only a CoroutineError, such as the one ErrorCodeChecker throws for code 601,
                    // opens a dialog; other failures just hide the loading indicator.
                    val alert = activity.getString(R.string.know)

                    CustomDialog.showMessageDialog(
                        activity,
                        "无法绑定",
                        msg,
                        alert,
                    ) { dialog, which -> }
                }

            })

        }
        wxHelper.requestAuth {
            // An empty code counts as a failed authorization, so the loading indicator shown at
            // the start is hidden here.
            if (it.isEmpty()) {
                activity.hideLoading()
                showToastText(activity, "授权失败")
            } else {
                bindFunc(it)
            }
        }


    }

}

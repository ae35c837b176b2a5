/*
 * Redeems a VIP code by posting it with its type to the go-discovery service and reports the
 * result in a toast. Both public methods go through redeem and differ only in the type sent,
 * "card" or "spree". The code is sent as given, with no length check here.
 */
package com.midero.homeschool.user.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.google.gson.JsonObject
import com.midero.homeschool.BaseActivity
import com.midero.homeschool.R
import com.midero.homeschool.system.AppConfig
import com.midero.homeschool.user.UserBiz
import com.midero.homeschool.util.net.HttpRequester
import com.midero.homeschool.util.net.NetResultEntity
import com.midero.homeschool.util.showToastRes
import com.midero.homeschool.util.showToastText
import com.midero.toolkit.util.coroutine.CoroutineHelper

/**
 * Redeems VIP codes: the server checks each code; a redeemed one makes the user VIP, so the VIP
 * status is loaded again.
 */
class VipCodeViewModel(application: Application) : AndroidViewModel(application) {

    /** A 16-character VIP card code. */
    fun exchangeVipCode(activity: BaseActivity, code: String) = redeem(activity, code, "card")

    /** A 12-character gift-pack code. */
    fun redeemSpree(activity: BaseActivity, code: String) = redeem(activity, code, "spree")

    private fun redeem(activity: BaseActivity, code: String, type: String) {
        // The loading view covers the request, and onResult hides it before showing either toast.
        activity.showLoading()
        CoroutineHelper.execute({
            val body = JsonObject()
            body.addProperty("code", code)
            body.addProperty("type", type)
            NetResultEntity.parse(HttpRequester.RequestBuilder(activity, AppConfig.vipCodeUrl())
                .setService("go-discovery")
                .setMethod(3)
                .setJsonBody(body.toString())
                .execute())
        }, onResult = {
            activity.hideLoading()
            if (it.isSuccess) {
                showToastRes(activity, R.string.vip_code_success)
                // This runs only after a successful redemption, once the toast is shown, so
                // UserBiz loads the VIP status again.
                UserBiz.getInstance().refreshVipStatus(activity)
            } else {
                // A failed redemption shows the errorMessage of the result as it comes.
                showToastText(activity, it.errorMessage)
            }
        })
    }
}

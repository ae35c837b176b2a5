/*
 * Fetches a user's payment records and coin account over HTTP and hands each parsed result to a
 * caller-supplied callback. HttpRequester runs the requests on the Rx io scheduler and GsonHelper
 * parses the response data into beans. The two history requests share one chain that passes an
 * empty string from step to step, and their results go out through postDelayedOnAppHandler rather
 * than the subscriber. The companion fetches the coin account on its own and opens a subject web
 * page in WebViewActivity.
 */
package com.midero.homeschool.user.viewmodel

import android.annotation.SuppressLint
import android.app.Application
import android.content.Context

import androidx.lifecycle.AndroidViewModel

import com.midero.homeschool.App
import com.midero.homeschool.BaseActivity
import com.midero.homeschool.main.ui.activity.WebViewActivity
import com.midero.homeschool.main.webengine.WebViewContract
import com.midero.homeschool.postDelayedOnAppHandler
import com.midero.homeschool.system.AppConfig
import com.midero.homeschool.user.SubjectEnum
import com.midero.homeschool.user.bean.ConsumeHistoryBean
import com.midero.homeschool.user.bean.RechargeHistoryBean
import com.midero.homeschool.user.bean.UserCoinAccount
import com.midero.homeschool.util.net.HttpRequester
import com.midero.homeschool.util.net.NetResultEntity
import com.midero.toolkit.thirdparty.reactivex.RxObserver
import com.midero.toolkit.util.GsonHelper

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import r6.KeyValuePair

import io.reactivex.functions.Consumer

class MyAccountViewModel(application: Application) : AndroidViewModel(application) {


    // Loads the consume history and then the recharge history off the main thread;
    // each result is handed to its callback on the app handler.
    @SuppressLint("CheckResult")
    fun loadHistory(
        consume: (ConsumeHistoryBean) -> Unit,
        recharge: (RechargeHistoryBean) -> Unit
    ) {
        // The application is read before the chain starts, so both map steps capture the same App.
        val app = getApplication<App>()
        // The empty string only seeds the chain. Both map steps run one after the other on the
        // same io thread, so the recharge request starts only after the consume step returns.
        Observable.just("")
            .map { loadConsumeHistory(app, consume, it) }
            .map { loadRechargeHistory(app, recharge, it) }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { ignoreResult(it) }
    }

    private fun loadConsumeHistory(
        app: App,
        consume: (ConsumeHistoryBean) -> Unit,
        s: String
    ): String {
        // Setting perPage to Int.MAX_VALUE with currentPage 0 asks for every record in a single
        // page instead of paging.
        HttpRequester.RequestBuilder(app, AppConfig.consumeUrl())
            .setService("payment")
            .setMethod(1)
            .setParameters(
                listOf(
                    KeyValuePair("perPage", Int.MAX_VALUE.toString()),
                    KeyValuePair("currentPage", "0")
                )
            )
            .execute()
            .run {
                // The response is parsed into a NetResultEntity, and its data string is then
                // parsed into the bean. If that yields null, the ?.run below skips the callback.
                NetResultEntity.parse(this).run {
                    GsonHelper.fromJson<ConsumeHistoryBean>(
                        ConsumeHistoryBean::class.java,
                        dataAsString
                    )
                }
            }?.run {
                // The callback is posted to the app handler, so it never runs on the io thread
                // that made the request.
                app.postDelayedOnAppHandler(
                    {
                        consume.invoke(this)
                    }
                )
            }
        // The returned empty string feeds the next map step; the incoming s is not read.
        return ""
    }


    private fun loadRechargeHistory(
        app: App,
        recharge: (RechargeHistoryBean) -> Unit,
        s: String
    ): String {

        // This request uses the same service, method and paging parameters as the consume request,
        // but a different URL.
        HttpRequester.RequestBuilder(app, AppConfig.rechargeUrl())
            .setService("payment")
            .setMethod(1)
            .setParameters(
                listOf(
                    KeyValuePair("perPage", Int.MAX_VALUE.toString()),
                    KeyValuePair("currentPage", "0")
                )
            )
            .execute()
            .run {
                NetResultEntity.parse(this).run {
                    GsonHelper.fromJson<RechargeHistoryBean>(
                        RechargeHistoryBean::class.java,
                        dataAsString
                    )
                }
            }?.run {
                app.postDelayedOnAppHandler(
                    {
                        recharge.invoke(this)
                    }
                )
            }
        return ""
    }


    // The chain's final value carries no data; results are delivered through the callbacks.
    private fun ignoreResult(s: String) {}


    companion object {

        /**
         * This request sends no paging parameters, and it reads the payload with getData() instead
         * of dataAsString.
         */
        private fun loadCoinAccount(ctx: Context, s: String) =
            HttpRequester.RequestBuilder(ctx, AppConfig.coinAccountUrl())
                .setService("payment")
                .setMethod(1)
                .execute().run {
                    NetResultEntity.parse(this).run {
                        GsonHelper.fromJson<UserCoinAccount>(
                            UserCoinAccount::class.java,
                            getData()
                        )
                    }
                }

        private fun deliverCoinAccount(
            complete: (UserCoinAccount) -> Unit,
            coinAccount: UserCoinAccount?
        ) {
            // A null account ends here without calling complete.
            coinAccount?.run(complete::invoke)
        }

        @SuppressLint("CheckResult")
        fun fetchCoinAccount(ctx: Context, complete: (UserCoinAccount) -> Unit) {
            // Unlike loadHistory, this delivers the result through the subscriber, which runs on
            // the main thread because of observeOn.
            Observable.just("")
                .map {
                    loadCoinAccount(ctx, it)
                }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(RxObserver(Consumer<UserCoinAccount?> {
                    deliverCoinAccount(complete, it)
                }))
        }

        fun openSubjectWebPage(
            activity: BaseActivity,
            openWebBean: WebViewContract.OpenNewWebPage,
            domain: String,
            key: String?,
            grade: Int
        ) {
            // The page is configured to show no title bar and a transparent head bar before it
            // opens.
            openWebBean.setHeadBarTransparent(true)
            openWebBean.setTitleBarVisible(false)
            // An empty or null key falls back to the Chinese subject name. For example, key null
            // and grade 3 give domain + "?name=" + SubjectEnum.CHINESE.subjectName + "&grade=3".
            openWebBean.setUrl(
                "$domain?"
                        + "name=${if (key.isNullOrEmpty()) SubjectEnum.CHINESE.subjectName else key}&"
                        + "grade=$grade"
            )
            // The URL and flags are set on openWebBean before this call, so the activity receives
            // the finished configuration.
            WebViewActivity.start(activity, openWebBean)
        }
    }
}

/*
 * Keeps the signed-in user's state: the session id and JWT held in memory, plus LiveData for the
 * user record and VIP status, and runs the login, registration, profile, phone and
 * verification-code requests against the usercenter service. Every login-style response (code,
 * password, register, password reset, third-party result, phone binding) goes through
 * handleUserData. It persists the session first, then the user record, and only then calls back
 * and applies the grade. The Rx chains do their work on the IO scheduler and deliver results on
 * the main thread. The in-memory tokens start null, so isLoggedIn stays false until
 * checkLoginStatus reloads them from preferences or saveSession stores new ones. loginOut clears
 * memory state at once and storage in the background, then restarts the main activity.
 */
package com.midero.homeschool.user

import android.annotation.SuppressLint
import android.content.Context
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import com.google.gson.JsonObject
import com.midero.homeschool.App
import com.midero.homeschool.BaseActivity
import com.midero.homeschool.R
import com.midero.homeschool.database.AppDbHelper
import com.midero.homeschool.main.AppPreferences
import com.midero.homeschool.main.biz.ConfigBiz
import com.midero.homeschool.main.ui.activity.MainActivity
import com.midero.homeschool.postDelayedOnAppHandler
import com.midero.homeschool.system.AppConfig
import com.midero.homeschool.user.bean.UserInfo
import com.midero.homeschool.user.bean.VipStatus
import com.midero.homeschool.user.viewmodel.ParentLockViewModel
import com.midero.homeschool.util.EventBus
import com.midero.homeschool.util.net.HttpRequester
import com.midero.homeschool.util.net.NetResultEntity
import com.midero.homeschool.util.showToastRes
import com.midero.homeschool.util.showToastText
import com.midero.toolkit.thirdparty.reactivex.RxErrorThrowable
import com.midero.toolkit.thirdparty.reactivex.RxHelper
import com.midero.toolkit.thirdparty.reactivex.RxObserver
import com.midero.toolkit.util.coroutine.CoroutineHelper
import com.midero.toolkit.util.GsonHelper
import com.midero.toolkit.util.getString
import event.Event
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import ipdispatch.IPDispatchUtil
import r6.KeyValuePair
import prefs.PreferenceStore
import java.util.ArrayList
import java.util.Calendar
import kotlin.LazyThreadSafetyMode
import kotlin.collections.listOf
import kotlin.jvm.internal.Ref

/**
 * One shared instance is reached through getInstance. Two locks are in use: sLocker for grade
 * reads and resets, and the UserBiz class object for the session fields.
 */
class UserBiz {
    companion object {
        /**
         * SYNCHRONIZED mode makes concurrent first calls to getInstance see a single instance.
         */
        private val instanceLazy: Lazy<UserBiz> = lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            UserBiz()
        }
        fun getInstance(): UserBiz {
            return instanceLazy.value
        }

        /**
         * Synchronous: it returns only after execute() yields a response, so callers wrap it in
         * RxHelper or CoroutineHelper blocks. It sends only fields that are non-empty or positive.
         * For example, fullname "Ann" with grade 0 gives the body {"fullname":"Ann"}, and calling
         * it with no optional arguments, as resetGrade does, sends an empty JSON object.
         */
        fun updateUserProfile(
            ctx: Context,
            fullname: String? = null,
            portrait: String? = null,
            grade: Int = 0
        ): NetResultEntity {
            val obj = JsonObject()
            if (!portrait.isNullOrEmpty()) {
                obj.addProperty("portrait", portrait)
            }
            if (!fullname.isNullOrEmpty()) {
                obj.addProperty("fullname", fullname)
            }
            if (grade > 0) {
                obj.addProperty("grade", grade)
            }
            HttpRequester.RequestBuilder(ctx, AppConfig.getUpdateUserInfoUrl())
                .setMethod(2)
                .setService("usercenter")
                .setJsonBody(obj.toString())
                .execute().also {
                    // The return inside also exits the function, so the parsed entity is the
                    // result.
                    return NetResultEntity.parse(it)
                }
        }
    }

    // 登录后下发的session id
    private var sessionId: String? = null

    // 登录后下发的jwt token
    private var jwtToken: String? = null
    /**
     * Holds null when logged out. It is filled by postValue from background loads and by a direct
     * value assignment in onUserInfoSaved.
     */
    private val userInfoLiveData = MutableLiveData<UserInfo>()
    /**
     * Holds null when logged out or before the first successful refresh.
     */
    private val vipStatusLiveData = MutableLiveData<VipStatus>()
    /**
     * Guards the grade read in getGrade and the grade reset in resetGrade.
     */
    private val sLocker = Any()

    /**
     * Prefers the cached user's own grade when GradeEnum accepts it. Otherwise it returns the
     * locally chosen grade stored under USER_SEL_GRADE, which defaults to 0. With no cached user,
     * ui is null, so 0 is tested, and a rejected 0 leads to the stored value.
     */
    fun getGrade(ctx: Context): Int {
        synchronized(sLocker) {
            val ui = getUserInfo()
            return if (!GradeEnum.isValidGrade(ui?.grade ?: 0)) {
                PreferenceStore.get(ctx, "USER_SEL_GRADE", 0, "GLOBAL_USER_SETTING")
            } else ui!!.grade
        }
    }

    fun getJwtToken(): String? {
        return jwtToken
    }

    fun getSessionId(): String? {
        return sessionId
    }

    fun getVipStatusLiveData(): MutableLiveData<VipStatus> {
        return vipStatusLiveData
    }

    /**
     * Both tokens must be non-empty. It uses the class lock, the same one held by
     * loadSessionFromPrefs, loginOut and updateSessionTokens when they write these fields.
     */
    fun isLoggedIn(): Boolean {
        synchronized(UserBiz::class) {
            return !sessionId.isNullOrEmpty() && !jwtToken.isNullOrEmpty()
        }
    }

    fun getUserInfo(): UserInfo? {
        return userInfoLiveData.value
    }

    fun getUserId(): String? {
        return getUserInfo()?.userId
    }

    @SuppressLint("CheckResult")
    fun refreshVipStatus(ctx:Context,listener: ((vipStatus: VipStatus) -> Unit)? = null) {
        if (!isLoggedIn()) {
            vipStatusLiveData.postValue(null)
            return
        }
        Observable.just("").map {
            val grade = getGrade(ctx)
            val result = HttpRequester.RequestBuilder(ctx, AppConfig.getVipStatusUrl())
                .setService("go-discovery")
                .setParameters(
                    listOf(
                        KeyValuePair("grade", grade.toString())
                    )
                )
                .execute()
            NetResultEntity.parse(result).let {
                val vipStatus=GsonHelper.fromJson(VipStatus::class.java, it.getData())
                // A response that cannot be parsed into VipStatus becomes an RxErrorThrowable, so
                // the error branch shows this message as a toast.
                if(vipStatus==null){
                    throw RxErrorThrowable("获取会员信息失败！")
                }else{
                    return@map vipStatus
                }
            }
        }.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(RxObserver({
                vipStatusLiveData.postValue(it)
                if (listener != null) {
                    listener(it)
                }
            }, {
                // Only RxErrorThrowable failures reach the user as a toast. Any other failure is
                // just printed, and the listener is not called.
                if (it is RxErrorThrowable) {
                    showToastText(ctx, it.message)
                } else {
                    it.printStackTrace()
                }
            }))
    }

    /**
     * Bound to the owner's lifecycle. The observer receives null after loginOut or when no stored
     * login exists.
     */
    fun observeUserInfo(owner: LifecycleOwner, observer: ((info: UserInfo?) -> Unit)) {
        userInfoLiveData.observe(owner) {
            observer(it)
        }
    }

    /**
     * Unless `silent`, a failed answer shows the server's error. The listener gets null on any
     * failure. On success it gets the parsed user only after the session and user info are persisted.
     */
    private fun handleUserData(ctx:Context,r: NetResultEntity?, silent: Boolean, listener: ((UserInfo?) -> Unit)?) {
        if (r != null && r.isSuccess && r.getData() != null) {
            GsonHelper.fromJson(UserInfo::class.java, r.dataAsString, "user")
                ?.apply user@{
                    // Both values come from the top level of the data object, with "" as the
                    // default when a key is absent.
                    var retSession = r.getData()?.asJsonObject?.let {
                        getString(it, "session", "")
                    }
                    var retJwt = r.getData()?.asJsonObject?.let {
                        getString(it, "jwt", "")
                    }
                    // Fall back to the values already held when the response omits them
                    if (retSession.isNullOrEmpty()) {
                        retSession = this@UserBiz.sessionId
                    }
                    if (retJwt.isNullOrEmpty()) {
                        retJwt = this@UserBiz.jwtToken
                    }
                    // The nesting fixes the order. saveSession stores the tokens and sets the
                    // in-memory fields before saveUserInfo runs, so when the listener fires,
                    // isLoggedIn is already true and getUserInfo returns this user. applyUserGrade
                    // runs after the listener.
                    postToMainThread(ctx) {
                        saveSession(ctx, retSession, retJwt, {
                            postToMainThread(ctx) {
                                saveUserInfo(ctx, this@user) {
                                    listener?.invoke(this@user)
                                    applyUserGrade(ctx,this@user)
                                }
                            }
                        })
                    }
                } ?: listener?.invoke(null)
        } else {
            // The toast needs an entity that reports an error. A null entity only yields null to
            // the listener.
            if (!silent && r != null && r.hasError()) showToastText(ctx, r.errorMessage)
            listener?.invoke(null)
        }
    }

    /**
     * Both branches wait 1000 ms on the app handler. If the server's grade is rejected, it
     * re-reads getGrade, which then falls back to the locally chosen grade, and uploads that value
     * when valid. If the server's grade is valid, it is copied into USER_SEL_GRADE so later
     * fallbacks match the account.
     */
    private fun applyUserGrade(context:Context,ui: UserInfo) {
        if (!GradeEnum.isValidGrade(ui.grade)) {
            postDelayedOnAppHandler(context, Runnable {
                getGrade(context).apply {
                    if (GradeEnum.isValidGrade(this)) {
                        modifyUserGrade(context, this) {}
                    }
                }
            }, 1000)
        } else {
            postDelayedOnAppHandler(context, Runnable {
                PreferenceStore.putInt(context, "USER_SEL_GRADE", ui.grade, "GLOBAL_USER_SETTING")
            }, 1000)
        }
    }

    /**
     * The platform code maps to a login type: 1 gives "qq", 2 gives "wx", and any other value
     * gives an empty string. That type goes to onLoginSuccess 500 ms after complete, and only when
     * a user was parsed. silent is false, so server errors show a toast.
     */
    fun handleLoginResult(ctx: Context, entity: NetResultEntity, platform: Int, complete: (UserInfo?) -> Unit) {
        handleUserData(ctx,entity, false) { ui ->
            complete(ui)
            ui?.apply {
                postDelayedOnAppHandler(ctx, Runnable {
                    val theWay = when (platform) {
                        1 -> "qq"
                        2 -> "wx"
                        else -> ""
                    }
                    onLoginSuccess(ctx, theWay, "", userId!!)
                }, 500)
            }
        }
    }

    /**
     * Returns its input unchanged so it can sit in an Rx map step. Missing preference values
     * simply become the new field values.
     */
    private fun loadSessionFromPrefs(ctx: Context,str: String):String {
        synchronized(UserBiz::class) {
            sessionId = AppPreferences.getString(ctx, "KEY_SESSION_ID")
            jwtToken = AppPreferences.getString(ctx, "KEY_JWT_TOKEN")
            return str
        }
    }

    /**
     * Must run after loadSessionFromPrefs, because isLoggedIn reads the fields that step sets. The
     * stored user string is parsed back with GsonHelper.
     */
    private fun loadLoginUserInfo(ctx: Context) {
        if (isLoggedIn()) {
            val userSerialized=AppPreferences.getString(
                ctx,
                "KEY_LOGIN_USER_INFO"
            )
            val user=GsonHelper.fromJson(UserInfo::class.java,userSerialized)
            userInfoLiveData.postValue(user)
        } else {
            userInfoLiveData.postValue(null)
        }
    }

    private fun notifyLoginState(listener: ((Boolean, UserInfo?) -> Unit)?) {
        if (listener != null) {
            listener(isLoggedIn(), userInfoLiveData.value)
        }
    }

    /**
     * The two map steps run in order on the IO thread: tokens first, then the user, which depends
     * on them. The listener then gets the login flag and the current user on the main thread.
     */
    @SuppressLint("CheckResult")
    fun checkLoginStatus(ctx: Context, listener: ((Boolean, UserInfo?) -> Unit)?) {
        Observable.just("").map {
            loadSessionFromPrefs(ctx,it)
        }.map {
            loadLoginUserInfo(ctx)
        }.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                notifyLoginState(listener)
            }
    }


    @SuppressLint("CheckResult")
    fun loginOut(activity: BaseActivity, complete: (() -> Unit)? = null) {

        synchronized(UserBiz::class) {
            (activity.application as App).onLogout()
            sessionId = null
            jwtToken = null
            vipStatusLiveData.postValue(null)
            userInfoLiveData.postValue(null)
            ParentLockViewModel.setLockInfo(null)
            EventBus.post(Event(4))
            IPDispatchUtil.reset(activity)
        }
        RxHelper.execute({
            PreferenceStore.clear(activity)
            AppPreferences.remove(activity, "KEY_SESSION_ID", "KEY_JWT_TOKEN", "KEY_LOGIN_USER_INFO")
            AppDbHelper.getInstance(activity).getDatabase().userDao().clear()
        }, RxObserver({
            if (complete != null) {
                complete()
            }
            MainActivity.restart(activity)
        }))

    }

    /**
     * Only the grade is sent, and a grade of 0 or less adds no grade field. The listener ignores
     * the network result.
     */
    fun modifyUserGrade(ctx:Context,grade: Int, listener: () -> Unit) {
        setUserInfo(ctx,null, null, grade, {
            listener()
        })
    }

    /**
     * Stores user.toString(). loadLoginUserInfo later parses this string with GsonHelper, so the
     * round trip relies on toString producing JSON that GsonHelper can read.
     */
    private fun saveLoginUserInfo(
        ctx: Context,
        user: UserInfo,
        it: String
    ) = AppPreferences.putString(ctx, "KEY_LOGIN_USER_INFO", user.toString())


    private fun onUserInfoSaved(
        biz: UserBiz,
        user: UserInfo,
        complete: (() -> Unit)?,
        b1: Boolean?
    ) {
        // Uses a direct `value` assignment, not postValue, so the new user is visible at once to
        // the `complete` callback. This requires the main thread, which the observeOn in saveUserInfo
        // provides.
        biz.userInfoLiveData.value = user
        if (complete != null) {
            complete()
        }
    }

    /**
     * Queues the runnable with zero delay instead of running it inline, so it runs after the
     * current callback returns.
     */
    private fun postToMainThread(context: Context, runnable: Runnable) =
        postDelayedOnAppHandler(context, runnable, 0)

    /**
     * Sends the phone number as a query parameter. If the response carries an X-Yqj-Channel
     * header, the channel is saved through ConfigBiz on the app's handler before the body is
     * parsed.
     */
    private fun requestPhoneCheck(
        phoneNumber: String?,
        context: Context,
        it: String
    ): NetResultEntity {
        val params = ArrayList<KeyValuePair<String, String>>()
        params.add(KeyValuePair("phone", phoneNumber!!))
        val r = HttpRequester.RequestBuilder(context, AppConfig.getPhoneCheckUrl())
            .setService("usercenter")
            .setParameters(
                params
            )
            .execute()
        val channel = r.header("X-Yqj-Channel")
        if (!channel.isNullOrEmpty()) {
            val app = context.applicationContext as App
            app.getHandler().post(Runnable {
                ConfigBiz.saveChannel(context, channel)
            })
        }
        return NetResultEntity.parse(r)
    }


    private fun notifyListener(
        listener: ((NetResultEntity) -> Unit),
        entity: NetResultEntity
    ) {
        listener(entity)
    }

    @SuppressLint("CheckResult")
    fun checkPhoneBound(
        ctx: Context,
        phoneNumber: String,
        listener: ((response: NetResultEntity) -> Unit)
    ) {
        // The listener receives the parsed entity on the main thread.
        Observable.just("").map {
            requestPhoneCheck(phoneNumber, ctx, it)
        }.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { entity -> notifyListener(listener, entity) }
    }

    /**
     * Non-empty values are written to preferences on the IO thread, then copied into memory on the
     * main thread. A null or empty value leaves both copies untouched. For example, session "abc"
     * with a null jwt writes only KEY_SESSION_ID, and jwtToken keeps its old value.
     */
    @SuppressLint("CheckResult")
    fun saveSession(
        ctx: Context,
        session: String?,
        jwt: String?,
        complete: (() -> Unit)?
    ) {
        Observable.just("").map {
            saveSessionAndToken(session, ctx, jwt, it)
        }.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { s5 ->
                updateSessionTokens(
                    session,
                    this,
                    jwt,
                    complete,
                    s5
                )
            }
    }

    private fun saveSessionAndToken(
        session: String?,
        ctx: Context,
        jwt: String?,
        it: String
    ): String {
        if (!session.isNullOrEmpty()) {
            AppPreferences.putString(ctx, "KEY_SESSION_ID", session)
        }
        if (!jwt.isNullOrEmpty()) {
            AppPreferences.putString(ctx, "KEY_JWT_TOKEN", jwt)
        }
        return ""
    }

    private fun updateSessionTokens(
        session: String?,
        biz: UserBiz,
        jwt: String?,
        complete: (() -> Unit)?,
        s1: String
    ) {
        // complete runs while the class lock is held. A callback that calls isLoggedIn on this
        // thread re-enters the same monitor, which Java permits.
        synchronized(UserBiz::class) {
            if (!session.isNullOrEmpty()) {
                biz.sessionId = session
            }
            if (!jwt.isNullOrEmpty()) {
                biz.jwtToken = jwt
            }
            if (complete != null) {
                complete()
            }
        }
    }

    @SuppressLint("CheckResult")
    fun saveUserInfo(
        ctx: Context,
        user: UserInfo,
        complete: (() -> Unit)?
    ) {
        // Writes the serialized user on the IO thread. The LiveData and complete are updated
        // afterwards on the main thread through onUserInfoSaved.
        Observable.just("").map {
            saveLoginUserInfo(ctx, user, it)
        }.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { b1 ->
                onUserInfoSaved(
                    this,
                    user,
                    complete,
                    b1
                )
            }
    }

    fun unBindWeChat(activity:BaseActivity,complete:(
        (r: NetResultEntity) -> Unit)) {
        // complete runs only when the request succeeds and a user is cached. That user's wxUnionid
        // is cleared and the record is re-saved before complete is called.
        CoroutineHelper.execute(block = {
            NetResultEntity.parse(HttpRequester.RequestBuilder(activity, AppConfig.getUnbindWeChatUrl())
                .setService("usercenter")
                .setMethod(4)
                .execute())
        }, onResult = { entity->
            if(entity.isSuccess){
                this.postToMainThread(activity){
                    getUserInfo()?.apply {
                        this.wxUnionid = null
                        saveUserInfo(activity,this){
                            complete(entity)
                        }
                    }
                }
            }
        })
    }

    @SuppressLint("CheckResult")
    fun codeLogin(
        ctx: Context,
        phoneNumber: String,
        code: String,
        listener: ((u: UserInfo?) -> Unit)
    ) {
        // Phone and code go as a JSON body. The parsed result goes through handleUserData, and 500
        // ms after the listener, onLoginSuccess receives the "valid_code" login type.
        CoroutineHelper.execute(block = {
            val obj = JsonObject()
            obj.addProperty("phone", phoneNumber)
            obj.addProperty("code", code)
            NetResultEntity.parse(HttpRequester.RequestBuilder(
                ctx,
                AppConfig.getCodeLoginUrl()
            )
                .setService("usercenter")
                .setMethod(3)
                .setJsonBody(obj.toString())
                .execute()
            )
        }, onResult = {
            handleUserData(ctx,it, false) { ui ->
                listener(ui)
                ui?.apply {
                    postDelayedOnAppHandler(ctx, Runnable {
                        onLoginSuccess(
                            ctx,
                            "valid_code",
                            phoneNumber,
                            userId!!
                        )
                    }, 500)
                }

            }
        })
    }

    @SuppressLint("CheckResult")
    fun pwdLogin(
        ctx: Context,
        phoneNumber: String,
        pwd: String,
        result: (u: UserInfo?) -> Unit
    ) {
        // Same flow as codeLogin, but the body carries the password and the login type passed on
        // is "password".
        CoroutineHelper.execute(block = {
            val obj = JsonObject()
            obj.addProperty("phone", phoneNumber)
            obj.addProperty("pwd", pwd)
            NetResultEntity.parse(HttpRequester.RequestBuilder(
                ctx,
                AppConfig.getPwdLoginUrl()
            )
                .setService("usercenter")
                .setMethod(3)
                .setJsonBody(obj.toString())
                .execute())

        }, onResult = {
            handleUserData(ctx,it, false) { ui ->
                result(ui)
                ui?.apply {
                    postDelayedOnAppHandler(ctx, Runnable {
                        onLoginSuccess(
                            ctx,
                            "password", phoneNumber, userId!!
                        )
                    }, 500)
                }

            }
        })

    }

    @SuppressLint("CheckResult")
    fun register(
        ctx: Context,
        phoneNumber: String,
        code: String,
        pwd: String,
        complete: (info: UserInfo?) -> Unit
    ) {
        // The request runs on the IO thread. The response is handled on the main thread like a
        // login, so a returned session and user are persisted.
        Observable.just("").map {
            requestRegister(phoneNumber, pwd, code, ctx, it)
        }.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { entity ->
                onRegisterResponse(
                    this,
                    ctx,
                    complete,
                    phoneNumber,
                    entity
                )
            }
    }

    private fun requestRegister(
        phoneNumber: String,
        pwd: String,
        code: String,
        ctx: Context,
        it: String
    ): NetResultEntity {
        val obj = JsonObject()
        obj.addProperty("phone", phoneNumber)
        // An empty password leaves the pwd key out, so the server receives only phone and code.
        if (pwd.length > 0) obj.addProperty("pwd", pwd)
        obj.addProperty("code", code)
        val res = HttpRequester.RequestBuilder(
            ctx,
            AppConfig.getRegisterUrl()
        )
            .setService("usercenter")
            .setJsonBody(obj.toString())
            .setMethod(3)
            .execute()
        return NetResultEntity.parse(res)
    }

    /**
     * A successful registration is reported to onLoginSuccess as a "password" login.
     */
    private fun onRegisterResponse(
        biz: UserBiz,
        ctx: Context,
        complete: (info: UserInfo?) -> Unit,
        phoneNumber: String,
        entity: NetResultEntity
    ) {
        biz.handleUserData(ctx,entity, false) { ui ->
            complete(ui)
            ui?.apply {
                postDelayedOnAppHandler(ctx, {
                    biz.onLoginSuccess(
                        ctx,
                        "password",
                        phoneNumber, userId!!
                    )
                }, 500)
            }

        }
    }

    // 发送手机验证码
    fun sendVerifyCode(
        activity: BaseActivity,
        phoneNumber: String,
        type: String,
        error: (() -> Unit),
        success: ((response: NetResultEntity) -> Unit)
    ) {
        // The loading view goes up before any check. The hide calls are in the result, error and
        // completion handlers, so a blocked or failed request still removes it.
        activity.showLoading()
        // The IntRef lets the two map steps share one mutable count: the limit check loads it and
        // the request step increments it.
        val verifyReqCount = Ref.IntRef()
        Observable.just("")
            .map {
                checkVerifyRequestLimit(activity, verifyReqCount, it)
            }.map { s3 ->
                requestVerifyCode(
                    phoneNumber,
                    type,
                    activity,
                    verifyReqCount,
                    s3
                )
            }.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(RxObserver({ entity ->
                onVerifyCodeResult(
                    activity,
                    success,
                    error,
                    entity
                )
            }, { e ->
                onVerifyCodeError(
                    error,
                    activity,
                    e
                )
            }, {
                dismissLoadingAndReturn(
                    activity
                )
            }))
    }

    /**
     * The limit is 5 successful requests per day of year. Example: stored day 40 with count 5 on
     * day 40 gives a toast and a throw, while the same state on day 41 resets the count to 0 and
     * lets the request go.
     */
    private fun checkVerifyRequestLimit(
        activity: BaseActivity,
        verifyReqCount: Ref.IntRef,
        it: String
    ): String {
        val currentDay =
            Calendar.getInstance()[Calendar.DAY_OF_YEAR]
        val verifyReqDay = AppPreferences.getInt(
            activity,
            "KEY_VERIFY_REQUEST_DAY", -1
        )
        verifyReqCount.element = AppPreferences.getInt(
            activity,
            "KEY_VERIFY_REQUEST_COUNT", 0
        )
        // The daily count resets when no day has been stored yet (-1) or the day of year has
        // changed (also across the new year) before the limit check.
        if (verifyReqDay == -1 || currentDay != verifyReqDay) {
            AppPreferences.putInt(
                activity,
                "KEY_VERIFY_REQUEST_DAY", currentDay
            )
            AppPreferences.putInt(
                activity,
                "KEY_VERIFY_REQUEST_COUNT", 0
            )
            verifyReqCount.element = 0
        }
        if (verifyReqCount.element >= 5) {
            showToastRes(activity, R.string.verifycode_request_max)
            // Throwing ends the chain before the request step and routes to onVerifyCodeError.
            throw RxErrorThrowable()
        }
        return it
    }


    /**
     * Only successful answers count toward the daily limit, so failed sends leave the stored count
     * unchanged. Example: count 4 plus one success stores 5, and the next attempt that day is
     * blocked.
     */
    private fun requestVerifyCode(
        phoneNumber: String,
        type: String,
        activity: BaseActivity,
        verifyReqCount: Ref.IntRef,
        it: String
    ): NetResultEntity {
        val obj = JsonObject()
        obj.addProperty("phone", phoneNumber)
        obj.addProperty("type", type)
        val res = HttpRequester.RequestBuilder(
            activity,
            AppConfig.getVerifyCodeUrl()
        )
            .setService("usercenter")
            .setMethod(3)
            .setJsonBody(obj.toString())
            .execute()
        val entity = NetResultEntity.parse(res)
        if (entity.isSuccess) {
            verifyReqCount.element++
            AppPreferences.putInt(
                activity,
                "KEY_VERIFY_REQUEST_COUNT",
                verifyReqCount.element
            )
        }
        return entity
    }


    private fun onVerifyCodeResult(
        activity: BaseActivity,
        success: ((response: NetResultEntity) -> Unit),
        error: (() -> Unit),
        entity: NetResultEntity
    ) {
        activity.hideLoading()
        // The outcome follows the entity's success flag, not just the arrival of a response.
        if (entity.isSuccess) {
            success.invoke(entity)
        } else {
            error.invoke()
        }
    }

    private fun onVerifyCodeError(
        error: (() -> Unit),
        activity: BaseActivity,
        e: Throwable
    ) {
        error.invoke()
        activity.hideLoading()
    }

    private fun dismissLoadingAndReturn(activity: BaseActivity) {
        activity.hideLoading()
    }

    /**
     * Does nothing when no user is cached. It sends the profile update with no fields. Only on
     * success does it zero both the captured user's grade and USER_SEL_GRADE under sLocker, and
     * then call onSuccess.
     */
    fun resetGrade(ctx: Context,onSuccess: () -> Unit) {
        val ui =
            getUserInfo() ?: return
        RxHelper.execute( {
            return@execute updateUserProfile(ctx).isSuccess
        },RxObserver({ s ->
            if (s) {
                synchronized(sLocker) {
                    ui.grade = 0
                    PreferenceStore.putInt(ctx, "USER_SEL_GRADE", 0, "GLOBAL_USER_SETTING")
                }
                onSuccess()
            }
        }))
    }

    @SuppressLint("CheckResult")
    fun resetPassword(
        ctx: Context,
        phoneNumber: String,
        code: String,
        pwd: String,
        complete: (info: UserInfo?) -> Unit
    ) {
        // Phone, new password and code go as a JSON body. The answer is handled like a login, so a
        // returned session and user are persisted and onLoginSuccess gets "password".
        CoroutineHelper.execute(block = {
            val obj = JsonObject()
            obj.addProperty("phone", phoneNumber)
            obj.addProperty("pwd", pwd)
            obj.addProperty("code", code)
            NetResultEntity.parse(HttpRequester.RequestBuilder(
                ctx,
                AppConfig.getResetPwdUrl()
            )
                .setService("usercenter")
                .setJsonBody(obj.toString())
                .setMethod(3)
                .execute())
        }, onResult = {
            handleUserData(ctx,it, false) { ui ->
                complete(ui)
                ui?.apply {
                    postDelayedOnAppHandler(ctx, Runnable {
                        onLoginSuccess(ctx,
                            "password", phoneNumber, userId!!)
                    }, 500)
                }

            }
        })

    }

    /**
     * Example: grade 3 with no other fields sends {"grade":3}. On success the cached user's grade
     * becomes 3 and is re-saved before the listener runs.
     */
    fun setUserInfo(
        ctx:Context,
        fullName: String? = null,
        portrait: String? = null,
        grade: Int = 0,listener: ((r: NetResultEntity) -> Unit)? = null
    ) {

        // The cached user is updated only with the fields that were actually sent, and only after
        // the server accepts them. On failure, or when no user is cached, the listener gets the
        // result at once.
        CoroutineHelper.execute(block = {
            updateUserProfile(ctx,fullName, portrait, grade)
        }, onResult = {
            if (it.isSuccess) {
                postToMainThread(ctx){
                    // apply runs on a nullable receiver, so this may be null here, which the check
                    // below handles.
                    getUserInfo().apply {
                        if (this != null) {
                            if (!portrait.isNullOrEmpty()) {
                                this.portrait = portrait
                            }
                            if (!fullName.isNullOrEmpty()) {
                                this.name = fullName
                            }
                            if (grade > 0) {
                                this.grade = grade
                            }
                            saveUserInfo(ctx,this) {
                                // This it is the network result from the outer lambda, because
                                // saveUserInfo's callback takes no argument.
                                listener?.invoke(it)
                            }
                        } else listener?.invoke(it)
                    }
                }

            } else listener?.invoke(it)
        })
    }


    /**
     * The listener also gets a failed result.
     */
    fun updateUserName(ctx: Context, name: String, listener: (r: NetResultEntity?) -> Unit) {
        setUserInfo(ctx, fullName = name, listener = listener)
    }

    /**
     * A null or empty portrait adds no field, so the update is sent with an empty body.
     */
    fun modifyUserInfo(ctx: Context, portrait: String?, listener: (r: NetResultEntity) -> Unit) {
        setUserInfo(ctx, portrait = portrait, listener = listener)
    }

    fun bindPhone(
        activity: BaseActivity,
        phone: String,
        verifyCode: String,
        listener: (NetResultEntity) -> Unit
    ) {
        // The loading view is hidden in onUserPhoneSet, which is reached only when the chain
        // delivers a result.
        activity.showLoading()
        RxHelper.execute({
            val obj = JsonObject()
            obj.addProperty("phone", phone)
            obj.addProperty("code", verifyCode)
            val res = HttpRequester.RequestBuilder(
                activity,
                AppConfig.getBindPhoneUrl()
            )
                .setService("usercenter")
                .setJsonBody(obj.toString())
                .setMethod(2)
                .execute()
            NetResultEntity.parse(res)
        }, RxObserver({ res ->
            onUserPhoneSet(res, activity, this, listener)
        }))
    }

    private fun onUserPhoneSet(
        res: NetResultEntity?,
        activity: BaseActivity,
        biz: UserBiz,
        listener: (NetResultEntity) -> Unit
    ) {
        activity.hideLoading()
        // The listener runs only for a successful response, after handleUserData has processed it.
        // It receives the bind response rather than the parsed user, and is called even when no
        // user could be parsed.
        if (res != null && res.isSuccess) {
            biz.handleUserData(activity,res, false) {
                listener.invoke(res)
            }
        }
    }

    // Called after a successful login; currently does nothing.
    @SuppressLint("CheckResult")
    private fun onLoginSuccess(
        ctx: Context,
        loginType: String,
        phoneNumber: String,
        userId: String
    ) {
    }
}

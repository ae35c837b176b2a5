/*
 * Robolectric tests of every way into and out of an account: phone code, password, registration,
 * password reset and setting a password, WeChat with an added phone, the restored session and its
 * expiry. Also covered are the grade and subject pickers, the daily limit on verification codes
 * and the error-code checker. Most tests start as a guest in MainActivity and reach LoginActivity
 * through the 我的 tab's settings gear. The login pages replace one another in R.id.rootView, and
 * page() waits for each one to be resumed before it is used. LoginComplete, LoginSuccessEvent and
 * GradeEvent posts are gathered in a synchronized list from setUp until tearDown. Codes, users and
 * request logs come from the base test's server.
 */
package com.midero.homeschool.user

import com.midero.homeschool.AppTest
import android.content.Intent
import android.os.Looper
import android.text.Spanned
import android.text.method.HideReturnsTransformationMethod
import android.text.style.ClickableSpan
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.midero.homeschool.BaseActivity
import com.midero.homeschool.R
import com.midero.homeschool.main.AppPreferences
import com.midero.homeschool.main.ui.activity.MainActivity
import com.midero.homeschool.main.ui.activity.SessionOverdueActivity
import com.midero.homeschool.main.ui.activity.SetNotLoginGradeActivity
import com.midero.homeschool.main.ui.activity.SettingActivity
import com.midero.homeschool.main.ui.activity.WebViewActivity
import com.midero.homeschool.main.ui.fragment.TabPersonalFragment
import com.midero.homeschool.main.webengine.WebViewContract
import com.midero.homeschool.system.AppConfig
import com.midero.homeschool.thirdparty.WxHelper
import com.midero.homeschool.user.event.LoginComplete
import com.midero.homeschool.user.ui.activity.LoginActivity
import com.midero.homeschool.user.ui.fragment.AccountForgetPwdFragment
import com.midero.homeschool.user.ui.fragment.AccountLoginCodeFragment
import com.midero.homeschool.user.ui.fragment.AccountLoginPwdFragment
import com.midero.homeschool.user.ui.fragment.AccountPasswordFragment
import com.midero.homeschool.user.ui.fragment.AccountRegistFragment
import com.midero.homeschool.user.ui.fragment.AccountSetPwdFragment
import com.midero.homeschool.user.ui.fragment.PhoneLoginFragment
import com.midero.homeschool.user.ui.fragment.StartFragment
import com.midero.homeschool.user.ui.fragment.ThirdPlatformAddPhoneFragment
import com.midero.homeschool.user.viewmodel.ErrorCodeChecker
import com.midero.homeschool.view.SelectDialogView
import com.midero.toolkit.util.coroutine.CoroutineError
import com.midero.toolkit.view.BaseRecyclerView.SelectOption
import event.GradeEvent
import events.LoginSuccessEvent
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import u6.HttpResult
import java.time.Duration
import java.util.Calendar
import java.util.Collections

/** Login and session: each way in and out of an account, started from MainActivity as a user does. */
@RunWith(RobolectricTestRunner::class)
class LoginTest : AppTest() {
    /**
     * A getter, so it always returns UserBiz's current instance.
     */
    private val biz get() = UserBiz.getInstance()
    /**
     * Every event from the three subscribers below, kept in arrival order so tests can take the
     * last or only one of a type.
     */
    private val events: MutableList<Any> = Collections.synchronizedList(ArrayList())

    @Subscribe
    fun onLoginComplete(e: LoginComplete) { events += e }

    @Subscribe
    fun onLoginSuccess(e: LoginSuccessEvent) { events += e }

    @Subscribe
    fun onGrade(e: GradeEvent) { events += e }

    @Before
    fun setUp() {
        // The stored login is set up before EventBus registration; tearDown unregisters so this
        // instance receives nothing after its test.
        storedLogin()
        EventBus.getDefault().register(this)
    }

    @After
    fun tearDown() {
        EventBus.getDefault().unregister(this)
    }

    private fun MainActivity.personal(): View {
        // The third tab, index 2, is the personal tab; the returned view belongs to its
        // TabPersonalFragment.
        vBinding.bootomTabLayout.getTabAt(2)!!.view.performClick()
        idle()
        return supportFragmentManager.fragments.first { it is TabPersonalFragment }.requireView()
    }

    /** A guest taps the 我的 tab's settings gear: the needLogin route opens login. */
    private fun loginFromGear(main: MainActivity): LoginActivity {
        // The gear's route needs login, so LoginActivity opens with AROUTE_PATH set to
        // /needLogin/setting, and login continues there afterwards.
        main.personal().findViewById<View>(R.id.btnSetting).performClick()
        val intent = opened(LoginActivity::class.java)
        assertEquals("/needLogin/setting", intent.getStringExtra("AROUTE_PATH"))
        return Robolectric.buildActivity(LoginActivity::class.java, intent).setup().get()
    }

    private inline fun <reified T : Fragment> LoginActivity.page(): T {
        // Waits for the fragment in rootView to be of type T and resumed, so a page that is still
        // leaving cannot be returned.
        await { supportFragmentManager.findFragmentById(R.id.rootView).let { it is T && it.isResumed } }
        idle(600) // past the layout pass and the click debounce
        return supportFragmentManager.findFragmentById(R.id.rootView) as T
    }

    /** Start screen → phone screen: types the phone and taps continue. */
    private fun enterPhone(login: LoginActivity, phone: String) {
        // Taps the phone option on the start page, then types the number and continues; the next
        // page depends on whether the server knows the phone.
        login.page<StartFragment>().vBinding.btnPhone.performClick()
        val form = login.page<PhoneLoginFragment>().vBinding
        form.phoneNumberView.setText(phone)
        form.btnContinueLayout.performClick()
    }

    /**
     * Clicks the i-th clickable span of the text; the agreement test expects index 0 for the
     * agreement and index 1 for privacy.
     */
    private fun TextView.tapLink(i: Int = 0) = (text as Spanned).let { it.getSpans(0, it.length, ClickableSpan::class.java)[i].onClick(this) }

    private fun AccountPasswordFragment.submit(code: String?, pwd: String?) {
        // A null argument leaves that field as it is. The OK button must already be enabled, so
        // incomplete input fails the test at the assertion and not silently at the click.
        code?.let { binding.etVerifyView.setText(it) }
        pwd?.let { binding.etPwdView.setText(it) }
        assertTrue(binding.btnOkLayout.isEnabled)
        binding.btnOkLayout.performClick()
    }

    /**
     * Counts the code requests the server received for this phone and purpose.
     */
    private fun codes(phone: String, type: String) =
        server.requests.count { it.path == "/api/user/verify-code" && it.params["phone"] == phone && it.params["type"] == type }

    /**
     * All three must hold: login closed, logged in, and the user record carries the phone that was
     * typed.
     */
    private fun loggedIn(login: LoginActivity, phone: String) =
        login.isFinishing && biz.isLoggedIn() && biz.getUserInfo()?.phone == phone

    private fun pwdWorks(phone: String, pwd: String): Boolean {
        var result: Any? = null
        // A null callback value is stored as false, so null means still waiting and false means
        // refused.
        biz.pwdLogin(app, phone, pwd) { result = it ?: false }
        await { result != null }
        return result != false
    }

    @Test
    fun phoneCodeLoginFromTheSettingsGear() {
        val phone = "13900000001"
        server.addUser(phone)
        val main = main().get()
        val login = loginFromGear(main)
        login.page<StartFragment>().vBinding.btnPhone.performClick()
        val form = login.page<PhoneLoginFragment>().vBinding
        // Ten digits keep continue disabled; the eleventh enables it.
        form.phoneNumberView.setText(phone.dropLast(1))
        assertFalse(form.btnContinueLayout.isEnabled)
        form.phoneNumberView.setText(phone)
        assertTrue(form.btnContinueLayout.isEnabled)
        form.btnContinueLayout.performClick()

        val code = login.page<AccountLoginCodeFragment>()
        // Arriving on the code page has already sent one login code.
        assertEquals(1, codes(phone, "login"))
        val resend = code.binding.btnVerify
        resend.performClick()
        // The resend makes it two and starts a countdown reading 60秒后重试.
        await { codes(phone, "login") == 2 && resend.text == "60秒后重试" && !resend.isEnabled }
        // After 61 s the button reads 获取验证码 and is enabled again.
        idle(61_000)
        assertTrue(resend.text == "获取验证码" && resend.isEnabled)

        // A wrong code shows 验证码错误 and keeps login open; the 600 ms idle comes before the next
        // submit.
        code.submit("0000", null)
        await { ShadowToast.getTextOfLatestToast() == "验证码错误" }
        assertFalse(login.isFinishing)
        idle(600)
        code.submit(server.verifyCode(phone, "login"), null)
        await { loggedIn(login, phone) }
        // Exactly one LoginComplete was posted, and for a code login its type is 1.
        assertEquals(1, events.filterIsInstance<LoginComplete>().single().type)
        val name = main.personal().findViewById<TextView>(R.id.nameView)
        await { name.text == biz.getUserInfo()!!.name }
        // After login the app goes on to the settings screen that the gear asked for.
        opened(SettingActivity::class.java)
    }

    @Test
    fun passwordLoginAndItsLinks() {
        val phone = "13900000002"
        server.addUser(phone, "secret12")
        val login = loginFromGear(main().get())
        enterPhone(login, phone)
        // The left link on the code page switches to password login.
        login.page<AccountLoginCodeFragment>().binding.subFunTvLeftView.tapLink()
        val pwd = login.page<AccountLoginPwdFragment>()
        // Five characters keep the OK button disabled.
        pwd.binding.etPwdView.setText("12345")
        assertFalse(pwd.binding.btnOkLayout.isEnabled)
        pwd.submit(null, "wrong123")
        await { ShadowToast.getTextOfLatestToast() == "手机号或密码错误" }
        assertFalse(login.isFinishing)

        // The right link opens the reset page, and Back returns to password login.
        pwd.binding.subFunTvRightView.tapLink()
        login.page<AccountForgetPwdFragment>()
        login.onBackPressed()
        // The left links switch between password and code login in both directions.
        login.page<AccountLoginPwdFragment>().binding.subFunTvLeftView.tapLink()
        login.page<AccountLoginCodeFragment>().binding.subFunTvLeftView.tapLink()
        login.page<AccountLoginPwdFragment>().submit(null, "secret12")
        await { loggedIn(login, phone) }
    }

    @Test
    fun unknownPhoneRegisters() {
        val phone = "13900000003"
        val login = loginFromGear(main().get())
        enterPhone(login, phone)
        val form = login.page<AccountRegistFragment>()
        // An unknown phone goes to registration, which sends one register code on arrival.
        assertEquals(1, codes(phone, "register"))
        // The registration password field shows its text instead of masking it.
        assertTrue(form.binding.etPwdView.transformationMethod is HideReturnsTransformationMethod)
        form.submit(server.verifyCode(phone, "register"), "mypass12")
        await { loggedIn(login, phone) }
        // The chosen password works for a later password login.
        assertTrue(pwdWorks(phone, "mypass12"))
    }

    @Test
    fun forgotPasswordSetsANewOne() {
        val phone = "13900000004"
        server.addUser(phone, "oldpass1")
        val login = loginFromGear(main().get())
        enterPhone(login, phone)
        login.page<AccountLoginCodeFragment>().binding.subFunTvLeftView.tapLink()
        login.page<AccountLoginPwdFragment>().binding.subFunTvRightView.tapLink()
        val form = login.page<AccountForgetPwdFragment>()
        form.binding.btnVerify.performClick()
        await { codes(phone, "password") == 1 }
        form.submit(server.verifyCode(phone, "password"), "newpass1")
        await { loggedIn(login, phone) }
        // After the reset the new password logs in and the old one is refused.
        assertTrue(pwdWorks(phone, "newpass1"))
        assertFalse(pwdWorks(phone, "oldpass1"))
    }

    @Test
    fun accountWithoutPasswordSetsOneFromThePasswordLink() {
        val phone = "13900000005"
        server.addUser(phone)
        val login = loginFromGear(main().get())
        enterPhone(login, phone)
        login.page<AccountLoginCodeFragment>().binding.subFunTvLeftView.tapLink()
        // A known phone without a password reaches the set-password page from the password link,
        // titled 欢迎回来.
        val form = login.page<AccountSetPwdFragment>()
        assertEquals("欢迎回来", form.binding.pageTitleView.text)
        form.binding.btnVerify.performClick()
        await { codes(phone, "password") == 1 }
        form.submit(server.verifyCode(phone, "password"), "firstpw1")
        await { loggedIn(login, phone) }
        assertTrue(pwdWorks(phone, "firstpw1"))
    }

    @Test
    fun wechatLoginAddsAPhone() {
        val phone = "13900000006"
        val login = loginFromGear(main().get())
        val start = login.page<StartFragment>()
        // No auth code has been handed in, so authorization fails and nobody is logged in.
        start.vBinding.btnWechat.performClick()
        await { ShadowToast.getTextOfLatestToast() == "授权失败" }
        assertFalse(biz.isLoggedIn())

        WxHelper.handInAuthCode("code6")
        idle(600)
        // With code6 handed in, the WeChat login signs in a user with no phone and moves on to the
        // add-phone page.
        start.vBinding.btnWechat.performClick()
        val form = login.page<ThirdPlatformAddPhoneFragment>().vBinding
        assertTrue(biz.isLoggedIn() && biz.getUserInfo()!!.phone.isNullOrEmpty())
        form.phoneNumberView.setText(phone)
        form.btnVerify.performClick()
        await { codes(phone, "phone") == 1 }
        form.etVerifyView.setText(server.verifyCode(phone, "phone"))
        assertTrue(form.btnOkLayout.isEnabled)
        form.btnOkLayout.performClick()
        await { loggedIn(login, phone) }
        // The server stores the union id as wx_ plus the code: wx_code6.
        assertEquals("wx_code6", biz.getUserInfo()!!.wxUnionid)
        assertTrue(events.any { it is LoginSuccessEvent })
    }

    @Test
    fun agreementAndPrivacyLinksOpenTheirPages() {
        val login = loginFromGear(main().get())
        val links = login.page<StartFragment>().requireView().findViewById<TextView>(R.id.agreementView)
        // Index 0 of the spans opens the agreement URL and index 1 the privacy URL, each passed to
        // WebViewActivity under _DATA.
        for ((i, url) in listOf(AppConfig.agreementUrl(), AppConfig.privacyUrl()).withIndex()) {
            links.tapLink(i)
            assertEquals(url, opened(WebViewActivity::class.java).getParcelableExtra<WebViewContract.OpenNewWebPage>("_DATA")!!.url)
        }
    }

    /** The process ends: what is in memory is lost, the stored login stays. */
    private fun newProcess() {
        // Saves the three stored login keys, removes them while storedLogin() runs, then writes
        // them back, so the next start finds only what was on disk.
        val keys = arrayOf("KEY_SESSION_ID", "KEY_JWT_TOKEN", "KEY_LOGIN_USER_INFO")
        val kept = keys.map { AppPreferences.getString(app, it) }
        AppPreferences.remove(app, *keys)
        storedLogin()
        keys.zip(kept).forEach { (k, v) -> AppPreferences.putString(app, k, v) }
    }

    @Test
    fun sessionSurvivesARestartUntilTheServerEndsIt() {
        val phone = "13900000007"
        login(main().get(), phone)
        val session = biz.getSessionId()!!
        val jwt = biz.getJwtToken()!!
        newProcess()
        // After the simulated restart nothing in memory marks the user as logged in.
        assertFalse(biz.isLoggedIn())
        val again = main()
        // A new MainActivity restores the user from the stored keys.
        await { biz.isLoggedIn() && biz.getUserInfo()?.phone == phone }
        val name = again.get().personal().findViewById<TextView>(R.id.nameView)
        await { name.text == biz.getUserInfo()!!.name }
        // Only requests made after this index count; the resume must send the vip status request
        // with the stored session id and token as headers.
        val before = server.requests.size
        again.pause().resume()
        await {
            server.requests.drop(before).any {
                it.path == "/api/vip/status" && it.headers["YQJ-APP-USER-SESSION-ID"] == session && it.headers["Authorization"] == jwt
            }
        }

        // Once the server ends the session, the next resume opens SessionOverdueActivity.
        server.expireSessions(phone)
        again.pause().resume()
        val overdue = Robolectric.buildActivity(SessionOverdueActivity::class.java, opened(SessionOverdueActivity::class.java)).setup().get()
        // Logging out there clears the login. MainActivity then sends the user to login, and after
        // another restart storedLogin() reports no stored login.
        overdue.vBinding.btnLoginOut.performClick()
        assertFalse(biz.isLoggedIn())
        Robolectric.buildActivity(MainActivity::class.java, opened(MainActivity::class.java)).setup()
        opened(LoginActivity::class.java)
        newProcess()
        assertFalse(storedLogin())
    }

    private fun option(dialog: SelectDialogView, pos: Int) =
        dialog.rootView.findViewById<RecyclerView>(R.id.lvOptions).findViewHolderForAdapterPosition(pos)!!.itemView as CheckBox

    /**
     * preselected is the 0-based position checked among the 12 grade options, or null if none is.
     * The wait needs both the callback and the dialog being gone.
     */
    private fun BaseActivity.pickGrade(pos: Int, preselected: Int?) {
        var done = false
        GradeOptHelper().changeGrade(this) { done = true }
        idle()
        val dialog = supportFragmentManager.fragments.filterIsInstance<SelectDialogView>().single()
        assertEquals(preselected, (0 until 12).filter { option(dialog, it).isChecked }.singleOrNull())
        option(dialog, pos).performClick()
        await { done && !dialog.isAdded }
    }

    @Test
    fun gradePickerSavesTheGradeForGuestAndUser() {
        val main = main().get()
        main.pickGrade(2, null)
        // Positions are grade minus one, so position 2 saves grade 3, and a single GradeEvent
        // carries it.
        assertEquals(3, biz.getGrade(app))
        assertEquals(3, events.filterIsInstance<GradeEvent>().single().grade)

        login(main, "13900000008")
        await { biz.getUserInfo()?.grade == 3 }   // the guest's grade, given to the new user a second after the login
        // Grade 3 is preselected at position 2; picking position 4 saves grade 5 and sends a PUT
        // to /api/user/info with grade=5.
        main.pickGrade(4, 2)
        await { biz.getGrade(app) == 5 }
        assertTrue(server.requests.any { it.path == "/api/user/info" && it.method == "PUT" && it.params["grade"] == "5" })
        assertEquals(5, events.filterIsInstance<GradeEvent>().last().grade)

        var picked: SelectOption<String, Boolean>? = null
        // The subject dialog preselects MATH at position 1; tapping position 2 gives ENGLISH with
        // the text 英语.
        GradeSubjectDialogs.showSubjectDialog(main, SubjectEnum.MATH.index, object : SelectDialogView.SelectDialogListener() {
            override fun onSelect(option: SelectOption<String, Boolean>?) { picked = option }
            override fun onMultiSelect(options: ArrayList<SelectOption<String, Boolean>>?) {}
        })
        idle()
        val subjects = main.supportFragmentManager.fragments.filterIsInstance<SelectDialogView>().single()
        assertTrue(option(subjects, 1).isChecked)
        option(subjects, 2).performClick()
        assertEquals(SubjectEnum.ENGLISH.index to "英语", picked!!.id to picked!!.text)
    }

    @Test
    fun gradeAskedAgainWhileTheUpdateRunsKeepsEachCallersCallback() {
        val main = main().get()
        login(main, "13900000011")
        val helper = GradeOptHelper()
        var first = false
        var second = false
        synchronized(server) {   // the server answers the first pick's update only after the second call
            helper.changeGrade(main) { first = true }
            idle()
            option(main.supportFragmentManager.fragments.filterIsInstance<SelectDialogView>().single(), 4).performClick()
            // The helper's dialog is null once the first pick has been made, before the server has
            // answered it.
            await { helper.dialog == null }
            helper.changeGrade(main) { second = true }
            idle()
        }
        // Once the server is released, the first caller's callback runs. The second call's dialog
        // got no pick, so its callback has not run.
        await { first }
        assertFalse(second)
    }

    @Test
    fun guestGradeScreenSavesThePick() {
        SetNotLoginGradeActivity.start(main().get())
        val screen = Robolectric.buildActivity(SetNotLoginGradeActivity::class.java, opened(SetNotLoginGradeActivity::class.java)).setup().get()
        val b = screen.binding
        assertFalse(b.btnContinueView.isEnabled)
        // The grade checkboxes act as a single choice: checking grade 10 unchecks grade 4.
        b.cbGrade4.performClick()
        assertTrue(b.btnContinueView.isEnabled)
        b.cbGrade10.performClick()
        assertFalse(b.cbGrade4.isChecked)
        // Continue saves 10 as the guest's grade, finishes the screen and posts LoginSuccessEvent
        // and one GradeEvent.
        b.btnContinueView.performClick()
        assertTrue(screen.isFinishing)
        assertEquals(10, biz.getGrade(app))
        assertTrue(events.any { it is LoginSuccessEvent })
        assertEquals(10, events.filterIsInstance<GradeEvent>().single().grade)
    }

    @Test
    fun phoneCheckFailureStaysOnThePhoneScreen() {
        val login = loginFromGear(main().get())
        // With the server stopped, the code request fails; the toast appears and the phone page
        // stays with continue visible.
        server.stop()
        enterPhone(login, "13900000009")
        await { ShadowToast.getTextOfLatestToast() == "验证码发送失败，请稍后重试" }
        val form = login.page<PhoneLoginFragment>().vBinding
        assertEquals(View.VISIBLE, form.btnContinueView.visibility)
    }

    @Test
    fun codeLimitOfFivePerDayResetsOnAnotherDay() {
        val phone = "13900000010"
        val main = main().get()
        // Sends one login code and reports whether the success or the failure callback ran.
        fun send(): Boolean {
            var ok: Boolean? = null
            biz.sendVerifyCode(main, phone, "login", { ok = false }) { ok = true }
            await { ok != null }
            return ok!!
        }
        // Five sends succeed; the sixth is refused locally with the verifycode_request_max text,
        // so the server still counts 5.
        repeat(5) { assertTrue(send()) }
        assertFalse(send())
        await { app.getString(R.string.verifycode_request_max) == ShadowToast.getTextOfLatestToast() }
        assertEquals(5, codes(phone, "login"))
        val today = Calendar.getInstance()[Calendar.DAY_OF_YEAR]
        // today % 366 + 1 never equals today: day 45 becomes 46 and day 366 becomes 1. The stored
        // day therefore differs and the count starts over.
        AppPreferences.putInt(app, "KEY_VERIFY_REQUEST_DAY", today % 366 + 1)
        assertTrue(send())
        assertEquals(6, codes(phone, "login"))
    }

    @Test
    fun errorCodeCheckerThrowsOnlyOn601() {
        val checker = ErrorCodeChecker()
        // Code 1003 is not handled as an error: handle returns false.
        assertFalse(checker.handle(HttpResult(200, "{\"code\":1003,\"error\":\"验证码错误\"}")))
        // Code 601 throws a CoroutineError whose message is the response's error text.
        val e = assertThrows(CoroutineError::class.java) {
            checker.handle(HttpResult(200, "{\"code\":601,\"error\":\"该微信已绑定其他账号\"}"))
        }
        assertEquals("该微信已绑定其他账号", e.message)
    }
}

/*
 * Robolectric tests that drive the account screens against the base test's server. They cover
 * binding and unbinding a phone or WeChat, password and phone changes, the balance and its
 * histories, the parent lock, the profile, VIP codes and coupons. Each test starts from the stored
 * login prepared in setUp and usually signs in again through login(). Screens are opened with
 * Robolectric and steered by clicks, then checked by waiting for toasts and by reading the
 * server's recorded requests and issued verification codes. The area accessor seeds server-side
 * recharges, consumptions, VIP codes and coupons before a screen loads them. The class listens on
 * EventBus for GradeEvent, so setUp registers it and tearDown unregisters it.
 */
package com.midero.homeschool.user

import com.midero.homeschool.AppTest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.alibaba.android.arouter.launcher.ARouter
import com.midero.homeschool.BaseActivity
import com.midero.homeschool.R
import com.midero.homeschool.bluetoothpen.ui.activity.VipCodeActivity
import com.midero.homeschool.coupon.activity.InvalidCouponActivity
import com.midero.homeschool.coupon.activity.MyCouponActivity
import com.midero.homeschool.main.ui.activity.AboutActivity
import com.midero.homeschool.main.ui.activity.MainActivity
import com.midero.homeschool.main.ui.activity.SettingActivity
import com.midero.homeschool.main.ui.view.OperationFragmentDialog
import com.midero.homeschool.main.viewmodel.VipStudyViewModel
import com.midero.homeschool.system.AppConfig
import com.midero.homeschool.thirdparty.WxHelper
import com.midero.homeschool.user.bean.ParentLock
import com.midero.homeschool.user.ui.activity.AccountManagerActivity
import com.midero.homeschool.user.ui.activity.ConsumeDealDetailAct
import com.midero.homeschool.user.ui.activity.LoginActivity
import com.midero.homeschool.user.ui.activity.MyAccountActivity
import com.midero.homeschool.user.ui.activity.ParentLockActivity
import com.midero.homeschool.user.ui.activity.ParentLockBindPhoneActivity
import com.midero.homeschool.user.ui.activity.ParentLockClearActivity
import com.midero.homeschool.user.ui.activity.PersonInfoActivity
import com.midero.homeschool.user.ui.activity.RechargeDealDetailAct
import com.midero.homeschool.user.ui.activity.UseVipCodeActivity
import com.midero.homeschool.user.ui.fragment.BaseAccountFragment
import com.midero.homeschool.user.ui.fragment.ConsumeHistoryFragment
import com.midero.homeschool.user.ui.fragment.ModifyNameFragment
import com.midero.homeschool.user.ui.fragment.RechargeHistoryFragment
import com.midero.homeschool.user.ui.fragment.VipCodeCardFragment
import com.midero.homeschool.user.ui.fragment.VipCodeSpreeFragment
import com.midero.homeschool.user.ui.fragment.ParentLockBindPhoneFragment
import com.midero.homeschool.user.ui.fragment.RedEnvelopeFragment
import com.midero.homeschool.user.ui.fragment.UnbindConfirmDialog
import com.midero.homeschool.user.ui.fragment.VipGetCardDialogFragment
import com.midero.homeschool.user.viewmodel.ParentLockViewModel
import com.midero.homeschool.util.net.HttpRequester
import com.midero.homeschool.util.net.NetResultEntity
import com.midero.homeschool.view.BottomSheetDialog
import com.midero.homeschool.view.CodeInputView
import com.midero.homeschool.view.SelectDialogView
import event.GradeEvent
import net.lucode.hackware.magicindicator.buildins.commonnavigator.titles.SimplePagerTitleView
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import androidx.appcompat.app.AlertDialog
import org.robolectric.shadows.ShadowToast
import server.AccountArea
import java.io.File
import java.time.Duration
import java.time.LocalDate

@RunWith(RobolectricTestRunner::class)
class AccountTest : AppTest() {
    /**
     * Looked up on every access instead of being stored, so it always reflects the server the base
     * test holds at that moment.
     */
    private val area get() = server.area<AccountArea>()
    /**
     * Also a getter, so each use asks UserBiz for its current instance.
     */
    private val biz get() = UserBiz.getInstance()
    /**
     * Default phone for login(). Screens show it masked as 138****0009: the first three and last
     * four digits are kept.
     */
    private val phone = "13800000009"
    /**
     * Every GradeEvent delivered while this test is registered; the profile test looks for grade 5
     * here.
     */
    private val grades = ArrayList<GradeEvent>()

    /**
     * Receives events only between the register call in setUp and the unregister call in tearDown.
     */
    @Subscribe
    fun onGrade(e: GradeEvent) {
        grades.add(e)
    }

    @Before
    fun setUp() {
        storedLogin()
        // Registration must follow storedLogin() here; unregistering in tearDown stops EventBus
        // from holding this instance into later tests.
        EventBus.getDefault().register(this)
    }

    @After
    fun tearDown() {
        EventBus.getDefault().unregister(this)
    }

    /**
     * Builds the activity with the intent that opened() returns for that class and runs it through
     * setup(), so the screen sees the extras the app launched it with.
     */
    private fun <T : Activity> open(cls: Class<T>): T = Robolectric.buildActivity(cls, opened(cls)).setup().get()

    /**
     * Navigates by ARouter path the way the app does, attaching the extras if any, then builds the
     * activity that the navigation started.
     */
    private fun <T : Activity> route(path: String, cls: Class<T>, extras: Bundle? = null): T {
        ARouter.getInstance().build(path).with(extras).navigation()
        return open(cls)
    }

    /**
     * Passes only when the most recent toast has exactly this text; an older toast with the same
     * text that has not been replaced would also satisfy it.
     */
    private fun toast(text: String) = await { ShadowToast.getTextOfLatestToast() == text }

    /**
     * A freshly set-up settings screen serves as the activity the base test's login runs from.
     */
    private fun login(number: String = phone) = login(Robolectric.buildActivity(SettingActivity::class.java).setup().get(), number)

    /** A user that signed in with WeChat only (no phone): the server's answer handed to the app as its WeChat login does. */
    private fun weChatLogin(tempCode: String) {
        // Calls the WeChat login URL directly with setMethod(3) and the temp code as a JSON body.
        // The parsed answer then goes to handleLoginResult with type 2, as the app's own WeChat
        // login does.
        val r = HttpRequester.RequestBuilder(app, AppConfig.getWechatLoginUrl()).setService("usercenter").setMethod(3)
            .setJsonBody("{\"tempCode\":\"$tempCode\"}").execute()
        // done turns true only for a non-null result, and the wait also needs isLoggedIn(). A
        // refused login therefore keeps the test waiting instead of going on.
        var done = false
        biz.handleLoginResult(app, NetResultEntity.parse(r), 2) { done = it != null }
        await { done && biz.isLoggedIn() }
    }

    /**
     * Waits until a fragment of type F has a view, lets queued work run, then returns the first F
     * in the manager's list, which is the earliest added if there are several.
     */
    private inline fun <reified F : Fragment> FragmentActivity.fragment(): F {
        await { supportFragmentManager.fragments.any { it is F && it.view != null } }
        idle()
        return supportFragmentManager.fragments.first { it is F } as F
    }

    /**
     * Returns the first descendant whose text or content description contains the given text,
     * ignoring case, or null when nothing matches.
     */
    private fun View.withText(text: String): View? =
        ArrayList<View>().also { findViewsWithText(it, text, View.FIND_VIEWS_WITH_TEXT) }.firstOrNull()

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Fills both fields, with an empty password by default, and idles 600 ms before tapping
     * continue, the same pause the tests use before repeated taps.
     */
    private fun BaseAccountFragment.submit(code: String, password: String = "") {
        vBinding.codeView.setText(code)
        vBinding.passwordView.setText(password)
        idle(600)
        vBinding.btnContinueLayout.performClick()
    }

    private fun RecyclerView.rows(): List<View> {
        // Waits until the adapter has items and every one is laid out as a child, so row i is
        // adapter position i; an empty list keeps it waiting.
        await { adapter != null && adapter!!.itemCount > 0 && childCount == adapter!!.itemCount }
        return (0 until childCount).map { getChildAt(it) }
    }

    @Test
    fun weChatUserBindsAPhoneFromTheParentLockAndUnbindingTheOnlySignInLogsOut() {
        // Signs in through WeChat only, so this user starts with no phone.
        weChatLogin("wx-a")
        val lock = Robolectric.buildActivity(ParentLockActivity::class.java).setup().get()
        // Tapping bind-phone in the lock page's fragment starts the bind activity that the next
        // line opens.
        lock.fragment<ParentLockBindPhoneFragment>().requireView().findViewById<View>(R.id.tvBindPhone).performClick()
        val bind = open(ParentLockBindPhoneActivity::class.java)
        val form = bind.fragment<BaseAccountFragment>()
        form.vBinding.phoneNumberView.setText(phone)
        // An 11-digit number enables the send button. After a code is sent it counts down, and
        // typing the same number again does not re-enable it during the countdown.
        assertTrue(form.vBinding.btnVerify.isEnabled)
        form.vBinding.btnVerify.performClick()
        await { form.vBinding.btnVerify.text.endsWith("秒后重试") }
        form.vBinding.phoneNumberView.setText(phone)
        assertFalse(form.vBinding.btnVerify.isEnabled)
        // Submits the code the server issued for this phone with purpose phone.
        form.submit(server.verifyCode(phone, "phone")!!)
        toast("绑定成功")
        // A successful bind finishes the bind page and writes the phone into the user record. The
        // lock page then removes its bind-phone fragment.
        await { bind.isFinishing && biz.getUserInfo()?.phone == phone }
        await { lock.supportFragmentManager.fragments.none { it is ParentLockBindPhoneFragment } }

        val account = Robolectric.buildActivity(AccountManagerActivity::class.java).setup().get()
        await { account.vBinding.tvPhone.text == "138****0009" }
        // With a phone bound, the row that prompts for a missing phone stays hidden.
        assertEquals(View.GONE, account.vBinding.phoneUnboundView.visibility)

        // A second WeChat account without a phone, so WeChat is its only way to sign in.
        weChatLogin("wx-b")
        val setting = Robolectric.buildActivity(SettingActivity::class.java).setup().get()
        setting.findViewById<View>(R.id.itemMyAccountManager).performClick()
        val only = open(AccountManagerActivity::class.java)
        // The UID label is "UID:" followed by two spaces and the user's numId.
        await { only.vBinding.tvUid.text == "UID:  " + biz.getUserInfo()!!.numId }
        assertEquals(View.VISIBLE, only.vBinding.phoneUnboundView.visibility)
        only.vBinding.bindPhoneView.performClick()
        // Opening bind-phone shows the form fragment; Back then closes it without binding
        // anything.
        only.fragment<BaseAccountFragment>()
        only.onBackPressed()
        only.vBinding.tvUnBindWeChat.performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        val ok = only.fragment<UnbindConfirmDialog>().requireView().findViewById<TextView>(R.id.tvOk)
        // The confirm button starts disabled. After 3 s its label reads 确认解绑2s, and after 6 s in
        // total it is enabled.
        assertFalse(ok.isEnabled)
        idle(3000)
        assertEquals("确认解绑2s", ok.text)
        idle(3000)
        assertTrue(ok.isEnabled)
        // With no phone left, unbinding the only sign-in logs the user out and the app returns to
        // MainActivity.
        ok.performClick()
        opened(MainActivity::class.java)
        assertFalse(biz.isLoggedIn())
    }

    @Test
    fun accountManagerBindsAndUnbindsWeChatAndChangesPasswordAndPhone() {
        login()
        // Opened through the needLogin route; the wait needs both the masked phone and the visible
        // WeChat bind button.
        val account = route("/needLogin/accountManager", AccountManagerActivity::class.java)
        await { account.vBinding.tvPhone.text == "138****0009" && account.vBinding.tvBindWeChat.visibility == View.VISIBLE }
        // No auth code has been handed in yet, so WeChat authorization fails with 授权失败.
        account.vBinding.tvBindWeChat.performClick()
        toast("授权失败")
        // Another account claims wx-taken, then login() signs back in as the phone user.
        weChatLogin("wx-taken")
        login()
        val mine = Robolectric.buildActivity(AccountManagerActivity::class.java).setup().get()
        await { mine.vBinding.tvBindWeChat.visibility == View.VISIBLE }
        // The auth code that the next bind attempt will receive; the 600 ms idle comes before the
        // tap.
        WxHelper.handInAuthCode("wx-taken")
        idle(600)
        mine.vBinding.tvBindWeChat.performClick()
        // A WeChat account that is already tied to another user shows a blocking dialog, and the
        // user's wxUnionid stays null.
        await { ShadowDialog.getLatestDialog()?.window?.decorView?.withText("无法绑定") != null }
        assertTrue(ShadowDialog.getLatestDialog().window!!.decorView.withText("该微信已绑定其他账号") != null)
        assertEquals(null, biz.getUserInfo()!!.wxUnionid)
        WxHelper.handInAuthCode("wx-mine")
        idle(600)
        mine.vBinding.tvBindWeChat.performClick()
        toast("绑定成功")
        // The server stores the union id as wx_ plus the code, so wx-mine becomes wx_wx-mine.
        await { mine.vBinding.tvUnBindWeChat.visibility == View.VISIBLE && biz.getUserInfo()?.wxUnionid == "wx_wx-mine" }
        // Unlike the first test, unbinding WeChat here leaves the user signed in, because the
        // phone remains as a way in.
        mine.vBinding.tvUnBindWeChat.performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        toast("解绑成功")
        await { mine.vBinding.tvBindWeChat.visibility == View.VISIBLE }
        assertTrue(biz.isLoggedIn())

        account.vBinding.modifyPasswordView.performClick()
        val form = account.fragment<BaseAccountFragment>()
        // The password form shows the account's phone masked, without asking for it.
        assertEquals("138****0009", form.vBinding.tvPhone.text.toString())
        form.vBinding.btnVerify.performClick()
        await { server.verifyCode(phone, "password") != null }
        // A wrong code fails with 修改失败 and leaves the account page open.
        form.submit("0000", "secret12")
        toast("修改失败")
        assertFalse(account.isFinishing)
        // The code the server issued for purpose password succeeds and pops the form off the back
        // stack.
        form.submit(server.verifyCode(phone, "password")!!, "secret12")
        toast("修改成功")
        await { account.supportFragmentManager.backStackEntryCount == 0 }
        // logged stays null until the callback runs, so the wait tells a refusal (false) apart
        // from no answer yet.
        var logged: Boolean? = null
        biz.pwdLogin(account, phone, "secret12") { logged = it != null }
        await { logged == true }

        account.vBinding.modifyPhoneView.performClick()
        val change = account.fragment<BaseAccountFragment>()
        // The new number is typed into the form; the code goes to 13900000009 with purpose phone.
        change.vBinding.phoneNumberView.setText("13900000009")
        change.vBinding.btnVerify.performClick()
        await { server.verifyCode("13900000009", "phone") != null }
        change.submit(server.verifyCode("13900000009", "phone")!!)
        // After the change the masked label reads 139****0009 and the form has left the back
        // stack.
        await { account.vBinding.tvPhone.text == "139****0009" && account.supportFragmentManager.backStackEntryCount == 0 }
    }

    @Test
    fun myAccountShowsBalanceHistoriesAndDetails() {
        login()
        // Amounts are in hundredths: 1200 shows as ￥12, 600 as ￥6 and 300 as -3. The balance is
        // therefore 12 + 6 - 3 = 15.
        area.recharge(phone, 1200, "充值12元")
        area.recharge(phone, 600, "活动充值", type = 3)
        // The last argument is the expiry date that the consume detail later shows.
        area.consume(phone, 300, "错题本会员", "2027-12-31")
        ARouter.getInstance().build("/needLogin/myAccount").navigation()
        // The controller is kept so that the screen can be paused, resumed and recreated later in
        // this test.
        val controller = Robolectric.buildActivity(MyAccountActivity::class.java, opened(MyAccountActivity::class.java)).setup()
        val act = controller.get()
        await { act.text(R.id.myAccountBalanceView) == "15" }
        val pager = act.findViewById<ViewPager>(R.id.dealHistoryVpView)
        // The two tab titles are found by their text within the tab view.
        val titles = act.findViewById<View>(R.id.dealHistoryTabView).let { tab ->
            listOf("订单记录", "消费记录").map { t -> tab.withText(t)!! }
        }
        val orders = act.fragment<RechargeHistoryFragment>().requireView() as RecyclerView
        val rows = orders.rows()
        // Rows come back in the order the recharges were added: 12 first, then 6.
        assertEquals(listOf("￥12", "￥6"), rows.map { it.findViewById<TextView>(R.id.sum_consumption_view).text.toString() })
        // The type-3 recharge row does not open a native detail; it shows the toast H5.
        rows[1].performClick()
        toast("H5")
        rows[0].performClick()
        // The plain recharge opens the native detail, which shows 12 and the payment method.
        val recharge = open(RechargeDealDetailAct::class.java)
        assertEquals("12", recharge.text(R.id.myAccountBalanceView))
        assertTrue(recharge.findViewById<View>(R.id.dealDetailInfoBoard).withText("微信支付") != null)

        // Tapping the second title moves the pager to page 1 and gives that title its selected
        // colour.
        titles[1].performClick()
        assertEquals(1, pager.currentItem)
        val sel = (titles[1] as SimplePagerTitleView)
        assertEquals(sel.selectedColor, sel.currentTextColor)
        val trades = act.fragment<ConsumeHistoryFragment>().requireView() as RecyclerView
        // The single consumption row shows -3 and opens its detail on click.
        trades.rows().single().also { assertEquals("-3", it.findViewById<TextView>(R.id.sum_consumption_view).text.toString()) }.performClick()
        val consume = open(ConsumeDealDetailAct::class.java)
        val board = consume.findViewById<View>(R.id.dealDetailInfoBoard)
        // The detail shows the balance left after the purchase (3) and the expiry date given
        // above.
        assertTrue(board.withText("余额 3") != null && board.withText("2027-12-31") != null)
        val hint = consume.findViewById<TextView>(R.id.contactCustomerHintView)
        (hint.text as Spanned).getSpans(0, hint.text.length, ClickableSpan::class.java).single().onClick(hint)
        toast("在线客服暂不可用")

        // Requests after this index are the ones made by the refresh below.
        val before = server.requests.size
        act.findViewById<View>(R.id.btnGoToPay).performClick()
        toast("充值中心")
        // A recharge of 100 made outside the screen is picked up on pause and resume, taking the
        // balance from 15 to 16. Every request made since then is a GET.
        area.recharge(phone, 100, "充值1元")
        controller.pause().resume()
        await { act.text(R.id.myAccountBalanceView) == "16" }
        assertTrue(server.requests.drop(before).all { it.method == "GET" })
        // After recreation the consume list still has exactly one row, not a duplicate of the
        // earlier load.
        val again = controller.recreate().get()
        assertEquals(1, (again.fragment<ConsumeHistoryFragment>().requireView() as RecyclerView).rows().size)
    }

    @Test
    fun parentLockIsSetCheckedAndCleared() {
        login()
        // Cleared so that the wait below passes only after this page's own load has filled the
        // shared LiveData.
        ParentLockViewModel.lockLiveData.value = null
        val lock = Robolectric.buildActivity(ParentLockActivity::class.java).setup().get()
        // typed once the page's own load has answered, as a user sees it
        await { ParentLockViewModel.lockLiveData.value?.hasSet() == false && lock.text(R.id.tvLockState) == "请设置4位数字家长锁密码" }
        // Typing four digits into the code view sets the lock.
        lock.findViewById<CodeInputView>(R.id.codeInputView).setText("1234")
        await { lock.text(R.id.tvLockState) == "家长锁已开启" }
        // Cleared again; the counter counts each load that comes back with lock 1234.
        ParentLockViewModel.lockLiveData.value = null
        var loads = 0
        val counter = Observer<ParentLock?> { if (it?.lockNumber == "1234") loads++ }
        ParentLockViewModel.lockLiveData.observeForever(counter)
        main()
        val setting = Robolectric.buildActivity(SettingActivity::class.java).setup().get()
        // Settings reads the same shared LiveData and shows the lock as on (已开启).
        await { setting.binding.labelResLockSetting.text == "已开启" && ParentLockViewModel.lockLiveData.value?.lockNumber == "1234" }
        // MainActivity loads the lock for the stored user at once and again when its start has read the login:
        // both answer before the lock is closed
        await { loads >= 2 }
        // Removed here so that the forever observer does not outlive this part of the test.
        ParentLockViewModel.lockLiveData.removeObserver(counter)

        lock.findViewById<View>(R.id.btnCloseLock).performClick()
        val check = lock.fragment<OperationFragmentDialog>().requireView()
        // A wrong code shows the error view and the lock stays on.
        check.findViewById<CodeInputView>(R.id.codeInputView).setText("4321")
        assertEquals(View.VISIBLE, check.findViewById<View>(R.id.pwdErrorView).visibility)
        assertEquals("家长锁已开启", lock.text(R.id.tvLockState))
        // The right code closes the lock, and the page goes back to asking for a new one.
        check.findViewById<CodeInputView>(R.id.codeInputView).setText("1234")
        await { lock.text(R.id.tvLockState) == "请设置4位数字家长锁密码" }

        // Setting 5678 turns the lock on again and reveals the forgot-password button.
        lock.findViewById<CodeInputView>(R.id.codeInputView).setText("5678")
        await { lock.findViewById<View>(R.id.btnForgetPwd).visibility == View.VISIBLE }
        lock.findViewById<View>(R.id.btnForgetPwd).performClick()
        val clear = open(ParentLockClearActivity::class.java)
        // The clear page labels the masked phone with the prefix "手机： ".
        assertEquals("手机： 138****0009", clear.text(R.id.phoneNumberView))
        val button = clear.findViewById<View>(R.id.btnClearPwd)
        val verify = clear.findViewById<TextView>(R.id.btnVerify)
        verify.performClick()
        // Sending a code for purpose parent-lock starts a 60-second countdown on the button.
        await { server.verifyCode(phone, "parent-lock") != null && verify.text.endsWith("秒后重试") }
        assertFalse(verify.isEnabled)   // locked for the minute after a code is sent
        idle(60_000)
        assertTrue(verify.isEnabled)
        // A four-character entry enables the clear button; 0000 is not the issued code.
        clear.findViewById<EditText>(R.id.etVerifyView).setText("0000")
        assertTrue(button.isEnabled)
        button.performClick()
        idle(600)
        // The wrong code does reach /api/user/verify, and the page stays open after the answer.
        await { server.requests.any { it.path == "/api/user/verify" } }
        idle(300)
        assertFalse(clear.isFinishing)
        // The issued code clears the lock, finishes the page and leaves the LiveData null until
        // the next load.
        clear.findViewById<EditText>(R.id.etVerifyView).setText(server.verifyCode(phone, "parent-lock"))
        button.performClick()
        await { clear.isFinishing }
        assertNull(ParentLockViewModel.lockLiveData.value)
        ParentLockViewModel.loadParentLockInfo(app)
        // A fresh load reports no lock set.
        await { ParentLockViewModel.lockLiveData.value?.hasSet() == false }
    }

    @Test
    fun profileChangesAvatarNameAndGrade() {
        login()
        PersonInfoActivity.start(Robolectric.buildActivity(SettingActivity::class.java).setup().get())
        val info = open(PersonInfoActivity::class.java)
        // binding is the name row, clicked twice below to open the rename editor.
        val binding = info.findViewById<View>(R.id.rlName)
        // A new user's default name starts with 用户.
        await { info.text(R.id.tvName).startsWith("用户") }

        info.findViewById<View>(R.id.rlPhoto).performClick()
        info.fragment<BottomSheetDialog>().requireView().withText("从相册选择")!!.performClick()
        // The album choice starts an activity for a result. The test answers it with a file URI to
        // a three-byte photo, and the upload ends with a portrait URL containing /oss/header/.
        val pick = shadowOf(info).nextStartedActivityForResult
        val photo = File(app.cacheDir, "face.jpg").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        shadowOf(info).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        await { biz.getUserInfo()?.portrait?.contains("/oss/header/") == true }

        binding.performClick()
        val name = info.fragment<ModifyNameFragment>().requireView()
        // A name of only spaces is rejected with 昵称不能为空.
        name.findViewById<EditText>(R.id.etName).setText("  ")
        name.findViewById<View>(R.id.tvOk).performClick()
        toast("昵称不能为空")
        name.findViewById<EditText>(R.id.etName).setText("小明")
        name.findViewById<View>(R.id.tvOk).performClick()
        toast("修改成功")
        await { info.text(R.id.tvName) == "小明" }
        assertEquals(0, info.supportFragmentManager.backStackEntryCount)   // the editor closed: Back leaves the page

        info.findViewById<View>(R.id.rlFollowClass).performClick()
        val grade = info.fragment<SelectDialogView>()
        // Options are 0-based, so position 4 is grade 5, shown as 五年级. Both a GradeEvent and the
        // user record carry it.
        grade.rootView.findViewById<RecyclerView>(R.id.lvOptions).findViewHolderForAdapterPosition(4)!!.itemView.performClick()
        await { grades.any { it.grade == 5 } && biz.getUserInfo()?.grade == 5 }
        assertEquals("五年级", info.text(R.id.tvGrade))

        // Points the host at a path the server does not serve, so the rename fails and the stored
        // name stays 小明.
        AppConfig.host = server.baseUrl + "/gone"
        binding.performClick()
        val again = info.fragment<ModifyNameFragment>().requireView()
        again.findViewById<EditText>(R.id.etName).setText("小红")
        again.findViewById<View>(R.id.tvOk).performClick()
        toast("修改失败")
        assertEquals("小明", biz.getUserInfo()!!.name)
        // Restores the host for anything that runs after this test.
        AppConfig.host = server.baseUrl
    }

    @Test
    fun vipCodesAreCheckedByTheServer() {
        login()
        val act = route("/needLogin/useVipCode", UseVipCodeActivity::class.java)
        idle()
        val card = act.fragment<VipCodeCardFragment>().requireView()
        // The card fragment's views come from the net.yiqijiao.ctb R class, not the app's own R.
        val code = card.findViewById<EditText>(net.yiqijiao.ctb.R.id.etCode)
        val ok = card.findViewById<View>(net.yiqijiao.ctb.R.id.tvOk)
        // With 15 characters the OK button stays disabled; the 16-character code below enables it.
        code.setText("ABCD1234ABCD123")
        assertFalse(ok.isEnabled)
        code.setText("ABCD1234ABCD1234")
        // The server does not know this code yet, so it is rejected and no VIP status is granted.
        ok.performClick()
        toast("兑换码无效或已使用")
        assertFalse(VipStudyViewModel.getVipStatus().isNotesVipMember())
        // Once the server holds the code, the same input succeeds and the notes VIP status turns
        // on.
        area.addVipCode("ABCD1234ABCD1234")
        idle(600)
        ok.performClick()
        toast("兑换成功")
        await { VipStudyViewModel.getVipStatus().isNotesVipMember() }
        idle(600)
        // A second redemption of the used code is rejected.
        ok.performClick()
        toast("兑换码无效或已使用")

        // The 礼包码 tab switches the pager to page 1, where gift codes are sent with type spree.
        act.findViewById<View>(R.id.tabView).withText("礼包码")!!.performClick()
        idle()
        assertEquals(1, act.findViewById<ViewPager>(R.id.vpView).currentItem)
        val spree = act.fragment<VipCodeSpreeFragment>().requireView()
        spree.findViewById<EditText>(net.yiqijiao.ctb.R.id.etCode).setText("GIFT12345678")
        spree.findViewById<View>(net.yiqijiao.ctb.R.id.tvOk).performClick()
        await { server.requests.any { it.path == "/api/vip/code" && it.params["type"] == "spree" } }

        VipCodeActivity.start(act)
        val pen = open(VipCodeActivity::class.java)
        // The pen's VIP page redeems through the same server list of codes.
        area.addVipCode("PEN0PEN0PEN0PEN0")
        pen.findViewById<EditText>(R.id.etCode).setText("PEN0PEN0PEN0PEN0")
        pen.findViewById<View>(R.id.tvOk).performClick()
        toast("兑换成功")

        var confirmed = false
        // The confirm listener runs synchronously on the OK click, so confirmed is true right
        // after it.
        VipGetCardDialogFragment.show(act, VipGetCardDialogFragment.DialogContent().apply {
            imageResId = R.mipmap.card_preferential_wrongbook
            confirmListener = object : VipGetCardDialogFragment.OnConfirmListener {
                override fun onConfirm() { confirmed = true }
            }
        })
        act.fragment<VipGetCardDialogFragment>().requireView().findViewById<View>(R.id.tvOk).performClick()
        assertTrue(confirmed)
        // 250 is in hundredths and is shown as 2.5元奖学金.
        RedEnvelopeFragment.show(act, 250)
        assertEquals("2.5元奖学金", act.fragment<RedEnvelopeFragment>().mainView.findViewById<TextView>(R.id.messageView).text.toString())
    }

    @Test
    fun vipCardDialogRecreatedByTheSystemCloses() {
        val page = Robolectric.buildActivity(AboutActivity::class.java).setup()
        // The dialog is shown and waited for before the activity is recreated.
        VipGetCardDialogFragment.show(page.get(), VipGetCardDialogFragment.DialogContent())
        page.get().fragment<VipGetCardDialogFragment>()
        page.recreate()
        idle()
        // After recreation no copy of the dialog is restored.
        assertTrue(page.get().supportFragmentManager.fragments.none { it is VipGetCardDialogFragment })
    }

    @Test
    fun couponsListValidAndExpiredOnesOrTheirEmptyTexts() {
        // As a guest, the needLogin route opens login and carries the requested path in
        // AROUTE_PATH.
        ARouter.getInstance().build("/needLogin/myCoupon").navigation()
        assertEquals("/needLogin/myCoupon", opened(LoginActivity::class.java).getStringExtra("AROUTE_PATH"))
        login()
        val empty = route("/needLogin/myCoupon", MyCouponActivity::class.java)
        // With no coupons, both lists show their empty texts.
        await { empty.findViewById<TextView>(R.id.txt_view)?.text?.toString() == "暂无可用优惠券" }
        empty.findViewById<View>(R.id.btnSeeInvalidCoupon).performClick()
        val none = open(InvalidCouponActivity::class.java)
        await { none.findViewById<TextView>(R.id.txt_view)?.text?.toString() == "暂无失效优惠券" }

        val today = LocalDate.now()
        // Coupons ending today or in 30 days count as usable and yesterday's as expired, so the
        // header reads 2 and the expired list holds one row.
        area.addCoupon(phone, "满减券", "5", "元", today.toString())
        area.addCoupon(phone, "折扣券", "8", "折", today.plusDays(30).toString())
        area.addCoupon(phone, "过期券", "3", "元", today.minusDays(1).toString())
        val coupons = route("/needLogin/myCoupon", MyCouponActivity::class.java)
        await { coupons.text(R.id.couponListSizeView) == "可用优惠券（2张）" }
        assertEquals(2, coupons.findViewById<RecyclerView>(R.id.couponListView).rows().size)
        coupons.findViewById<View>(R.id.btnSeeInvalidCoupon).performClick()
        val expired = open(InvalidCouponActivity::class.java).findViewById<RecyclerView>(R.id.couponListView)
        assertTrue(expired.rows().single().withText("过期券") != null)
    }
}

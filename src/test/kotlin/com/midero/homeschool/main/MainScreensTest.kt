/*
 * Covers the main activity's tabs and the screens reached from them, under Robolectric with
 * storedLogin() called before each test. Tabs are switched by clicking the bottom tab layout, and
 * the fragment is then found by type. Web tabs are driven through their bridge's passDataToApp
 * codes and checked through the shadow WebView's last loaded URL and last evaluated script. Login,
 * logout, VIP status and preferences change between steps, while pause/resume, stop/start and
 * recreate show how each screen reloads. Dialogs are shown on the main activity and checked
 * through their views, listeners and stored preferences.
 */
package com.midero.homeschool.main

import com.midero.homeschool.AppTest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import com.airbnb.lottie.LottieCompositionFactory
import com.midero.homeschool.util.EventBus as AppEventBus
import event.GradeEvent
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import com.midero.homeschool.BaseActivity
import com.midero.homeschool.R
import com.midero.homeschool.main.ui.activity.CollectionListActivity
import com.midero.homeschool.main.ui.activity.DialogActivity
import com.midero.homeschool.main.ui.activity.MainActivity
import com.midero.homeschool.main.ui.activity.MessageActivity
import com.midero.homeschool.main.ui.activity.SearchBookAct
import com.midero.homeschool.main.ui.activity.SessionOverdueActivity
import com.midero.homeschool.main.ui.activity.SettingActivity
import com.midero.homeschool.main.ui.activity.WebViewActivity
import com.midero.homeschool.main.ui.fragment.BlueToothOpenDialogFragment
import com.midero.homeschool.main.ui.fragment.RewardGotDialogFragment
import com.midero.homeschool.main.ui.fragment.TabMyWrongBookFragment
import com.midero.homeschool.main.ui.fragment.TabPersonalFragment
import com.midero.homeschool.main.ui.fragment.TabWrongBookFragment
import com.midero.homeschool.main.webengine.WebViewContract
import com.midero.homeschool.studytool.ui.ChineseCharacterDirActivity
import com.midero.homeschool.system.AppConfig
import com.midero.homeschool.user.UserBiz
import com.midero.homeschool.user.ui.activity.LoginActivity
import com.midero.homeschool.user.ui.activity.PersonInfoActivity
import com.midero.homeschool.user.viewmodel.ParentLockViewModel
import com.midero.homeschool.util.net.HttpRequester
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import prefs.PreferenceStore
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainScreensTest : AppTest() {
    private val biz get() = UserBiz.getInstance()
    private val phone = "13800000003"

    @Before
    fun setUp() {
        storedLogin()
    }

    /**
     * Clicks tab i and idles so the fragment transaction runs, then returns the first fragment of
     * type T; the cast fails when no fragment of that type is present.
     */
    private inline fun <reified T> MainActivity.tab(i: Int): T {
        vBinding.bootomTabLayout.getTabAt(i)!!.view.performClick()
        idle()
        return supportFragmentManager.fragments.first { it is T } as T
    }

    @Test
    fun wrongBookTabsLoadThePageAndAnswerTheBridge() {
        val main = main().get()
        val web = main.tab<TabWrongBookFragment>(0).vBinding.webContent
        // Tab 0 loads the wrong book URL into its WebView.
        assertEquals(AppConfig.getWrongBookUrl(), shadowOf(web).lastLoadedUrl)
        // Code 110 opens the book search; 113 while logged out opens LoginActivity instead.
        web.bridge.passDataToApp(110, null)
        opened(SearchBookAct::class.java)
        web.bridge.passDataToApp(113, "{}")
        opened(LoginActivity::class.java)
        login(main, phone)
        // After login, 113 answers the page with onAppMessage(50, ...) whose JSON carries the
        // session id.
        web.bridge.passDataToApp(113)
        assertTrue(shadowOf(web).lastEvaluatedJavascript.contains("onAppMessage(50, \"{\\\""))
        assertTrue(shadowOf(web).lastEvaluatedJavascript.contains(biz.getSessionId()!!))

        val mine = main.tab<TabMyWrongBookFragment>(1).vBinding
        assertEquals(AppConfig.getWrongBookUrl(), shadowOf(mine.webContent).lastLoadedUrl)
        // Refresh is enabled so the drag below pulls the WebView down: down at 0, moves to 50 and
        // then 400, up at 400.
        mine.refreshView.setRefreshEnabled(true)
        for ((action, y) in listOf(MotionEvent.ACTION_DOWN to 0f, MotionEvent.ACTION_MOVE to 50f, MotionEvent.ACTION_MOVE to 400f, MotionEvent.ACTION_UP to 400f))
            mine.refreshView.onTouchEvent(MotionEvent.obtain(0, 0, action, 10f, y, 0))
        idle()
        assertTrue(mine.webContent.translationY > 0)
        // Code 64 ends the refresh and brings the WebView back to 0.
        mine.webContent.bridge.passDataToApp(64)
        idle()
        assertEquals(0f, mine.webContent.translationY)
        mine.webContent.bridge.passDataToApp(113)
        await { shadowOf(mine.webContent).lastEvaluatedJavascript?.contains("onAppMessage(50,") == true }

        // the flow tab switched on: the tabs are built again, and the kept pages get new views
        val wrongBook = main.supportFragmentManager.fragments.first { it is TabWrongBookFragment } as TabWrongBookFragment
        // SHOW_FLOW_TAB takes effect when the sticky GradeEvent is posted; the kept
        // TabWrongBookFragment then gets a new WebView that loads the URL again.
        PreferenceStore.putBoolean(app, "SHOW_FLOW_TAB", true)
        AppEventBus.postSticky(GradeEvent(biz.getGrade(app), 0))
        await { wrongBook.vBinding.webContent !== web && shadowOf(wrongBook.vBinding.webContent).lastLoadedUrl == AppConfig.getWrongBookUrl() }
        // The new WebView's bridge still handles 110.
        wrongBook.vBinding.webContent.bridge.passDataToApp(110, null)
        opened(SearchBookAct::class.java)
        val mineAgain = main.tab<TabMyWrongBookFragment>(1).vBinding
        // Tab 1 comes back with a new binding, which loads the URL again.
        assertNotSame(mine, mineAgain)
        await { shadowOf(mineAgain.webContent).lastLoadedUrl == AppConfig.getWrongBookUrl() }
    }

    @Test
    fun personalTabShowsTheUserAndOpensItsEntries() {
        val controller = main()
        val main = controller.get()
        val view = main.tab<TabPersonalFragment>(2).requireView()
        fun text(id: Int) = view.findViewById<TextView>(id).text.toString()
        fun click(id: Int) = view.findViewById<View>(id).performClick()
        // Logged out, the name and grade views show these placeholders.
        assertEquals("未登录", text(R.id.nameView))
        assertEquals("点击登录", text(R.id.gradeView))
        click(R.id.btnBell)
        // The bell leads to login first, carrying the message route in AROUTE_PATH.
        assertEquals("/needLogin/message", opened(LoginActivity::class.java).getStringExtra("AROUTE_PATH"))

        // Grade 3 is stored in GLOBAL_USER_SETTING before login, and the grade view and the VIP
        // center URL then show it.
        PreferenceStore.putInt(app, "USER_SEL_GRADE", 3, "GLOBAL_USER_SETTING")
        login(main, phone)
        await { text(R.id.gradeView) == "三年级" }
        // The name is 用户 followed by digits.
        assertTrue(text(R.id.nameView).matches(Regex("用户\\d+")))
        click(R.id.btnBell)
        opened(MessageActivity::class.java)
        click(R.id.btnSetting)
        opened(SettingActivity::class.java)
        click(R.id.personInfoView)
        opened(PersonInfoActivity::class.java)
        click(R.id.myFavoritesView)
        opened(CollectionListActivity::class.java)
        click(R.id.toChineseCharacter)
        opened(ChineseCharacterDirActivity::class.java)
        click(R.id.vipCenterView)
        val page = opened(WebViewActivity::class.java).getParcelableExtra<WebViewContract.OpenNewWebPage>("_DATA")!!
        // The VIP center URL is vipCenterUrl() with a query ending in grade=3; page.url doubles as
        // the failure message.
        assertTrue(page.url, page.url.startsWith(AppConfig.vipCenterUrl() + "?") && page.url.endsWith("grade=3"))

        // ivMistake stays hidden for a user without VIP, and the resume after setVip shows it.
        assertEquals(View.GONE, view.findViewById<View>(R.id.ivMistake).visibility)
        server.setVip(phone, true)
        controller.pause().resume()
        await { view.findViewById<View>(R.id.ivMistake).visibility == View.VISIBLE }

        // a configuration change brings the page back with its tabs, restored from the saved state
        controller.recreate()
        val again = controller.get().tab<TabPersonalFragment>(2).requireView()
        await { again.findViewById<TextView>(R.id.gradeView).text == "三年级" }
    }

    @Test
    fun settingsShowTheLockSwitchTheFlowTabAndLogOut() {
        val controller = main()
        // Cleared before login, so the value awaited below comes from the load that follows login.
        ParentLockViewModel.lockLiveData.value = null
        login(controller.get(), phone)
        // Main is stopped so the setting screen stands in front.
        controller.pause().stop()
        val setting = Robolectric.buildActivity(SettingActivity::class.java).setup().get()
        val label = setting.binding.labelResLockSetting
        // the lock that MainActivity loaded for the user has answered: none
        await { ParentLockViewModel.lockLiveData.value?.hasSet() == false && label.text == "去设置" }
        // A request with method 2 to requestUserData on usercenter sends pwd 1234; loading the
        // lock info again then shows it as set.
        HttpRequester.RequestBuilder(app, AppConfig.requestUserData()).setService("usercenter").setMethod(2)
            .setJsonBody("{\"pwd\":\"1234\"}").execute()
        ParentLockViewModel.loadParentLockInfo(app)
        await { label.text == "已开启" }

        val tabView = controller.get().vBinding.bootomTabLayout.getTabAt(0)!!.customView
        // The flow tab is switched on; when main starts and resumes again, tab 0 gets a new custom
        // view.
        setting.binding.itemFlowSwitchBtn.performClick()
        assertTrue(setting.binding.itemFlowSwitch.isChecked)
        controller.start().resume()
        idle()
        assertNotSame(tabView, controller.get().vBinding.bootomTabLayout.getTabAt(0)!!.customView)

        // Logging out clears the login and goes back to MainActivity, and storedLogin() now
        // returns false.
        setting.binding.btnLoginOut.performClick()
        assertFalse(biz.isLoggedIn())
        opened(MainActivity::class.java)
        assertFalse(storedLogin())
    }

    @Test
    fun messageDialogSessionOverdueAndPopups() {
        // MessageActivity's title is 通知.
        assertEquals("通知", Robolectric.buildActivity(MessageActivity::class.java).setup().get().title)
        val main = main().get()
        // DialogActivity shows the title and message as passed, and its negative button finishes
        // it.
        DialogActivity.start(main, "标题", "内容", "知道了")
        val dialog = Robolectric.buildActivity(DialogActivity::class.java, opened(DialogActivity::class.java)).setup().get()
        assertEquals("标题", dialog.findViewById<TextView>(R.id.tvTitleView).text)
        assertEquals("内容", dialog.findViewById<TextView>(R.id.tvMessageView).text)
        dialog.findViewById<View>(R.id.btnNegative).performClick()
        assertTrue(dialog.isFinishing)

        login(main, phone)
        SessionOverdueActivity.start(main)
        // The overdue screen's button logs out and starts both LoginActivity and MainActivity.
        val overdue = Robolectric.buildActivity(SessionOverdueActivity::class.java, opened(SessionOverdueActivity::class.java)).setup().get()
        overdue.vBinding.btnLoginOut.performClick()
        assertFalse(biz.isLoggedIn())
        opened(LoginActivity::class.java)
        opened(MainActivity::class.java)

        // 打开: the dialog waits for the enable request's answer, and its listener hears of it
        var enabled = false
        val open = BlueToothOpenDialogFragment()
        open.listener = object : BlueToothOpenDialogFragment.BluetoothStateListener { override fun onEnabled() { enabled = true } }
        open.show(main.supportFragmentManager, null)
        idle()
        open.requireView().findViewById<View>(R.id.tvOpen).performClick()
        idle()
        // The adapter is switched on before the result arrives, so the dialog finds it enabled
        // when RESULT_OK for ACTION_REQUEST_ENABLE comes in.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        shadowOf(main).receiveResult(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), Activity.RESULT_OK, null)
        idle()
        assertTrue(enabled)

        val bluetooth = BlueToothOpenDialogFragment()
        bluetooth.show(main.supportFragmentManager, null)
        idle()
        // tvNoTip stores false under bluetooth_open_show.
        bluetooth.requireView().findViewById<View>(R.id.tvNoTip).performClick()
        assertFalse(PreferenceStore.get(app, "bluetooth_open_show", true))
        LottieCompositionFactory.clearCache(app)   // the reward's animation is loaded anew, after the tap that closes it
        var closed = false
        RewardGotDialogFragment.show(main, object : RewardGotDialogFragment.DismissListener {
            override fun onDismiss() { closed = true }
        })
        main.supportFragmentManager.executePendingTransactions()
        // A tap on flRoot closes the reward dialog and calls onDismiss.
        main.supportFragmentManager.fragments.first { it is RewardGotDialogFragment }.requireView().findViewById<View>(R.id.flRoot).performClick()
        main.supportFragmentManager.executePendingTransactions()   // closed before the animation has come
        idle()
        assertTrue(closed)
        var loaded = false
        // Loading the same asset now and waiting for it lets the late animation arrive. After
        // that, neither the reward dialog nor either bluetooth dialog may remain.
        LottieCompositionFactory.fromAsset(app, "AeAnimation/AniGetreward.json").addListener { loaded = true }
        await { loaded }
        idle()
        assertTrue(main.supportFragmentManager.fragments.none { it is RewardGotDialogFragment || it is BlueToothOpenDialogFragment })
    }
}

/*
 * Drives the launch flow under Robolectric from the launcher intent. It covers WelcomeActivity
 * with its privacy consent dialog and splash ad, then MainActivity with its three tabs, VIP
 * refresh on resume, EventBus tab changes and session expiry, and a needLogin button that detours
 * through LoginActivity. The test registers itself on EventBus, so onLink records every
 * DeepLinkEvent posted. start, toMain and login build each activity by hand from the intent the
 * page before started, polling with waitFor. started takes the next started intent whatever its
 * class, so tests must read starts in the order they happen.
 */
package com.midero.homeschool.main

import com.midero.homeschool.ClosesActivities
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import com.midero.homeschool.BaseActivity
import com.midero.homeschool.R
import com.midero.homeschool.main.ui.activity.MainActivity
import com.midero.homeschool.main.ui.activity.SettingActivity
import com.midero.homeschool.main.ui.activity.WebViewActivity
import com.midero.homeschool.main.ui.activity.WelcomeActivity
import com.midero.homeschool.main.ui.fragment.PrivacyFragment
import com.midero.homeschool.main.ui.fragment.TabPersonalFragment
import com.midero.homeschool.main.ui.view.TabView
import com.midero.homeschool.main.viewmodel.VipStudyViewModel
import com.midero.homeschool.main.webengine.WebViewContract
import com.midero.homeschool.system.AppConfig
import com.midero.homeschool.user.UserBiz
import com.midero.homeschool.user.ui.activity.LoginActivity
import event.DeepLinkEvent
import event.Event
import event.SessionOverdueEvent
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import prefs.PreferenceStore
import server.StandInServer
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule
    val closesActivities = ClosesActivities()
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var server: StandInServer
    /**
     * Filled by onLink; the splash test checks that the launcher link was posted once.
     */
    private val links = ArrayList<Uri?>()

    @Subscribe
    fun onLink(e: DeepLinkEvent) {
        links.add(e.uri)
    }

    @Before
    fun setUp() {
        server = StandInServer.startForApp()
        // Registering lets the @Subscribe method receive DeepLinkEvents; tearDown undoes it, so no
        // test instance stays subscribed after it ends.
        EventBus.getDefault().register(this)
    }

    @After
    fun tearDown() {
        EventBus.getDefault().unregister(this)
        server.stop()
    }

    /**
     * Advances the main looper's clock by ms and runs the tasks due within it, such as the splash
     * countdown.
     */
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * Up to 500 rounds of 10 ms looper time plus 10 ms of real sleep, about 5 s in all, then a
     * failing assertion if done is still false.
     */
    private fun waitFor(done: () -> Boolean) {
        for (i in 0 until 500) {
            if (done()) return
            idle(10)
            Thread.sleep(10)
        }
        assertTrue(done())
    }

    private fun started(): Intent {
        var intent: Intent? = null
        // Takes whatever activity was started next with no class filter, so an unexpected start
        // shows up as a wrong class in assertStarted.
        waitFor { shadowOf(app).nextStartedActivity.also { intent = it } != null }
        return intent!!
    }

    private fun assertStarted(cls: Class<*>) = assertEquals(cls.name, started().component!!.className)

    /**
     * Null when the welcome page did not add the privacy fragment, which is the case once consent
     * was given.
     */
    private fun consent(a: WelcomeActivity) = a.supportFragmentManager.findFragmentByTag("privacy") as PrivacyFragment?

    /** The launcher start; ticks the box and agrees when the consent shows. */
    private fun start(data: Uri? = null, agree: Boolean = true): WelcomeActivity {
        // The launcher entry from the manifest. When data is given, it is set on that intent so
        // the launch carries a link.
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!.setData(data)
        assertEquals(WelcomeActivity::class.java.name, intent.component!!.className)
        return Robolectric.buildActivity(WelcomeActivity::class.java, intent).setup().get().also {
            // OK only accepts when the agreement box is ticked first; OK alone finishes the page
            // without consent, as the consent test shows.
            if (agree) consent(it)?.binding?.run {
                cbAgreeAgreementBtn.performClick()
                btnOk.performClick()
            }
        }
    }

    private fun toMain(): ActivityController<MainActivity> {
        start()
        val main = Robolectric.buildActivity(MainActivity::class.java, started()).setup()
        // Three tabs mark MainActivity's tab layout as filled, and the extra 300 ms of looper time
        // lets its remaining posted work run.
        waitFor { main.get().vBinding.bootomTabLayout.tabCount == 3 }
        idle(300)
        return main
    }

    private fun login(a: BaseActivity, phone: String) {
        val biz = UserBiz.getInstance()
        var sent = false
        biz.sendVerifyCode(a, phone, "login", {}) { sent = true }
        waitFor { sent }
        biz.codeLogin(a, phone, server.verifyCode(phone, "login")!!) {}
        // Checks both isLoggedIn and the stored phone, so a user left from an earlier login does
        // not satisfy the wait.
        waitFor { biz.isLoggedIn() && biz.getUserInfo()?.phone == phone }
    }

    @Test
    fun privacyConsentGatesTheFirstStart() {
        // Without agreement, the welcome page must start nothing even after 5 s of looper time.
        val first = start(agree = false)
        idle(5000)
        assertNull(shadowOf(app).nextStartedActivity)
        val dialog = consent(first)!!.binding
        val text = dialog.contentView.text as Spanned
        // The clickable span between offsets 62 and 68 must be the only one there. Clicking it
        // must start a page whose _DATA url is AppConfig.agreementUrl().
        text.getSpans(62, 68, ClickableSpan::class.java).single().onClick(dialog.contentView)
        val page = started().getParcelableExtra<WebViewContract.OpenNewWebPage>("_DATA")!!
        assertEquals(AppConfig.agreementUrl(), page.url)
        // OK without the box ticked closes the page and leaves the consent flag false.
        dialog.btnOk.performClick()
        assertTrue(first.isFinishing)
        assertFalse(PreferenceStore.get(app, "user_give_authorize", false, "GLOBAL_USER_SETTING"))

        // This start agrees, which stores the flag and goes on to MainActivity. The third start
        // then shows no consent fragment at all.
        start()
        assertTrue(PreferenceStore.get(app, "user_give_authorize", false, "GLOBAL_USER_SETTING"))
        assertStarted(MainActivity::class.java)
        assertNull(consent(start()))
        assertStarted(MainActivity::class.java)
    }

    @Test
    fun splashShowsSavedAdOnlyToLoggedInUser() {
        val link = Uri.parse("dyctb://open/needLogin/setting")
        val plain = start(link)
        // A link given to the launcher is posted exactly once as a DeepLinkEvent. Here no user is
        // logged in, and the app still goes on to MainActivity.
        assertEquals(listOf(link), links)
        EventBus.getDefault().removeStickyEvent(DeepLinkEvent::class.java) // else the next MainActivity opens it
        assertStarted(MainActivity::class.java)
        assertTrue(plain.isFinishing)

        // Stores one saved start ad whose image address is under AppConfig.host.
        PreferenceStore.put(app, "ad_start_data", "[{\"id\":\"a1\",\"imageUrl\":\"${AppConfig.host}/a.png\"}]", "AD_USER_DATA")
        // For a guest, MainActivity is already started within the ad wait; the logged-in runs
        // below hold on the ad instead.
        adShown(start())
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        // A MainActivity built with no intent serves only as a context for the login.
        login(Robolectric.buildActivity(MainActivity::class.java).setup().get(), "13800000002")

        val ad = start()
        adShown(ad)
        assertNull(shadowOf(app).nextStartedActivity)
        // The skip label counts down once per second: 3 when shown, 2 after 1000 ms, and at 3000
        // ms in all MainActivity is started.
        assertEquals("跳过 3", ad.getSkipView().text)
        idle(1000)
        assertEquals("跳过 2", ad.getSkipView().text)
        idle(2000)
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        val skipped = start()
        adShown(skipped)
        // Tapping skip cuts the countdown short, starts MainActivity and finishes the welcome
        // page.
        skipped.getSkipView().performClick()
        assertStarted(MainActivity::class.java)
        assertTrue(skipped.isFinishing)
    }

    private fun adShown(a: WelcomeActivity) {
        // The ad container turns visible when the ad shows; the further 600 ms lets pending work
        // run before the test checks what was started.
        waitFor { a.findViewById<View>(R.id.flAdContent).visibility == View.VISIBLE }
        idle(600)
    }

    @Test
    fun mainShowsTabsRefreshesVipAndFollowsEvents() {
        val ctl = toMain()
        val main = ctl.get()
        val tabs = main.vBinding.bootomTabLayout
        // Each tab's custom view is a TabView, and its titleView carries the label.
        val views = (0 until 3).map { tabs.getTabAt(it)!!.customView as TabView }
        assertEquals(listOf("错题本", "我的错题本", "我的"), views.map { it.titleView.text })
        assertEquals(0, tabs.selectedTabPosition)
        // The selected position is 0 while currentTabId answers 4, so the view model's tab id
        // differs from the position.
        assertEquals(4, main.mainViewModel.currentTabId())
        (views[2].parent as View).performClick()
        idle(100)
        assertEquals(2, main.vBinding.mainViewLayout.currentItem)
        // Exactly one fragment may be resumed after the switch, and it must be the personal tab.
        assertTrue(main.supportFragmentManager.fragments.single { it.isResumed } is TabPersonalFragment)

        // An Event with code 5 moves the pager to position 1.
        EventBus.getDefault().post(Event(5))
        idle(100)
        assertEquals(1, main.vBinding.mainViewLayout.currentItem)

        login(main, "13800000003")
        // Pausing and resuming MainActivity triggers the VIP status request, so only requests made
        // after the count in before are searched.
        val resume = { ctl.pause().resume() }
        val before = server.requests.size
        resume()
        waitFor { UserBiz.getInstance().getVipStatusLiveData().value != null }
        waitFor { server.requests.drop(before).any { it.path == "/api/vip/status" } }
        // The server reports no VIP at first; after setVip, the next resume must bring
        // isNotesVipMember to true.
        assertFalse(VipStudyViewModel.getVipStatus().isNotesVipMember())
        server.setVip("13800000003", true)
        resume()
        waitFor { VipStudyViewModel.getVipStatus().isNotesVipMember() }

        // A sticky SessionOverdueEvent is taken up on the next resume and sends the user to
        // LoginActivity.
        EventBus.getDefault().postSticky(SessionOverdueEvent())
        resume()
        assertStarted(LoginActivity::class.java)
    }

    @Test
    fun needLoginRouteOpensLoginFirst() {
        val main = toMain().get()
        val setting = main.findViewById<View>(R.id.btnSetting)
        setting.performClick()
        // The setting button's route needs a login. For a guest, the login page is started with
        // the route in AROUTE_PATH.
        val login = started()
        assertEquals(LoginActivity::class.java.name, login.component!!.className)
        assertEquals("/needLogin/setting", login.getStringExtra("AROUTE_PATH"))
        login(main, "13800000004")
        idle(500)
        // Once logged in, the same button opens SettingActivity with no login step.
        setting.performClick()
        assertStarted(SettingActivity::class.java)
    }
}

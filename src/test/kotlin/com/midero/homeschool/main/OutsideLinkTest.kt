/*
 * Checks, under Robolectric, that a browsable view link for the needLogin setting route starts
 * WelcomeActivity, which hands off to MainActivity and then to SettingActivity. When no user is
 * logged in, a login page comes first. setUp starts StandInServer and stores the privacy-consent
 * flag, and tearDown drops sticky EventBus events and stops the server. await and opened poll the
 * main looper and Robolectric's queue of started activities. logIn drives UserBiz through a code
 * login using the code the server issued.
 */
package com.midero.homeschool.main

import com.midero.homeschool.ClosesActivities
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import com.midero.homeschool.main.ui.activity.MainActivity
import com.midero.homeschool.main.ui.activity.SettingActivity
import com.midero.homeschool.main.ui.activity.WelcomeActivity
import com.midero.homeschool.user.UserBiz
import com.midero.homeschool.user.ui.activity.LoginActivity
import event.DeepLinkEvent
import org.greenrobot.eventbus.EventBus
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import prefs.PreferenceStore
import server.StandInServer
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class OutsideLinkTest {
    @get:Rule
    val closesActivities = ClosesActivities()
    private val app get() = RuntimeEnvironment.getApplication()
    private val biz get() = UserBiz.getInstance()
    private lateinit var server: StandInServer
    /**
     * The route part of this link, /needLogin/setting, is what the guest test expects as the login
     * page's AROUTE_PATH extra.
     */
    private val link = Uri.parse("dyctb://open/needLogin/setting")

    @Before
    fun setUp() {
        server = StandInServer.startForApp()
        // Marks the privacy terms as accepted, so the welcome page goes on instead of waiting at
        // the consent dialog.
        PreferenceStore.put(app, "user_give_authorize", true, "GLOBAL_USER_SETTING")
    }

    @After
    fun tearDown() {
        // A DeepLinkEvent can stay posted as sticky. Removing all of them keeps one test's link
        // from being taken up by a MainActivity in the next test.
        EventBus.getDefault().removeAllStickyEvents()
        server.stop()
    }

    /**
     * Polls up to 500 rounds. Each round sleeps 10 ms of real time, which lets other threads run,
     * and advances the main looper by 10 ms, so it gives up after about 5 s. The final assertTrue
     * fails the test if done never turned true.
     */
    private fun await(done: () -> Boolean) {
        repeat(500) {
            if (done()) return
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        }
        assertTrue(done())
    }

    /** Waits for a start of [cls]; the starts before it are passed over. */
    private fun opened(cls: Class<*>): Intent {
        var intent: Intent? = null
        // Each read of nextStartedActivity removes one intent from the queue, so starts of other
        // classes are used up and dropped until the matching one is captured.
        await { shadowOf(app).nextStartedActivity?.takeIf { it.component?.className == cls.name }?.also { intent = it } != null }
        return intent!!
    }

    /** The login page's code login: a code sent to [phone], the login, then the page closes. */
    private fun logIn(login: LoginActivity, phone: String) {
        var sent = false
        // Waiting for the trailing callback first keeps verifyCode from being asked before the
        // send has run.
        biz.sendVerifyCode(login, phone, "login", {}) { sent = true }
        await { sent }
        biz.codeLogin(login, phone, server.verifyCode(phone, "login")!!) {}
        // The login counts as done only once UserBiz holds a user with this phone.
        await { biz.getUserInfo()?.phone == phone }
        login.finish()
    }

    /** A tap on the app link: the system finds the app's activity for it, which starts the app. */
    private fun startWithLink(): MainActivity {
        val view = Intent(Intent.ACTION_VIEW, link).addCategory(Intent.CATEGORY_BROWSABLE)
        // Resolving with MATCH_DEFAULT_ONLY checks the manifest's filter for this scheme as the
        // system would on a tap, and the assertion pins WelcomeActivity as the receiver.
        val target = app.packageManager.resolveActivity(view, PackageManager.MATCH_DEFAULT_ONLY)!!.activityInfo
        assertEquals(WelcomeActivity::class.java.name, target.name)
        // Robolectric does not run started activities by itself, so each hop is built by hand:
        // WelcomeActivity from the view intent, then MainActivity from the intent it started.
        Robolectric.buildActivity(WelcomeActivity::class.java, view.setClassName(app, target.name)).setup()
        return Robolectric.buildActivity(MainActivity::class.java, opened(MainActivity::class.java)).setup().get()
    }

    @Test
    fun linkOpensItsRouteForALoggedInUser() {
        // Logging in before the link arrives lets MainActivity open the route directly.
        logIn(Robolectric.buildActivity(LoginActivity::class.java).setup().get(), "13800000071")
        startWithLink()
        opened(SettingActivity::class.java)
        // The sticky event must be consumed once the route is open; otherwise a later MainActivity
        // would open it again.
        assertNull(EventBus.getDefault().getStickyEvent(DeepLinkEvent::class.java))
    }

    @Test
    fun linkTakesAGuestThroughLoginToItsRoute() {
        startWithLink()
        val login = opened(LoginActivity::class.java)
        assertEquals("/needLogin/setting", login.getStringExtra("AROUTE_PATH"))
        // The login page is built from the very intent MainActivity started, so it carries the
        // route extra while the login runs.
        logIn(Robolectric.buildActivity(LoginActivity::class.java, login).setup().get(), "13800000072")
        opened(SettingActivity::class.java)
    }
}

package com.midero.homeschool

import android.content.Intent
import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import com.midero.homeschool.main.ui.activity.MainActivity
import com.midero.homeschool.user.UserBiz
import org.robolectric.Robolectric
import org.junit.After
import org.junit.Before
import org.greenrobot.eventbus.EventBus
import server.StandInServer
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** What the app's tests share: the stand-in server, the looper, waiting for a condition, and the activities the app started. */
abstract class AppTest {
    protected val app get() = RuntimeEnvironment.getApplication()
    protected lateinit var server: StandInServer
    protected val starts = ArrayList<Intent>()
    protected open val awaitTries = 300

    /** The view-model factory keeps the first test's Application in a static; each test has its own. */
    @Before
    fun forgetEarlierApplication() {
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
    }

    @Before
    fun startServer() {
        server = StandInServer.startForApp()
    }

    @After
    fun stopServer() {
        EventBus.getDefault().removeAllStickyEvents()
        server.stop()
    }

    protected fun idle(ms: Long = 100) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    protected fun await(done: () -> Boolean) {
        repeat(awaitTries) { if (done()) return; Thread.sleep(10); idle() }
        assertTrue(done())
    }

    /** The intent of the next start of [cls] (other starts seen on the way are kept for later calls). */
    protected fun opened(cls: Class<*>): Intent {
        await { shadowOf(app).nextStartedActivity?.let { starts += it }; starts.any { it.component?.className == cls.name } }
        return starts.first { it.component?.className == cls.name }.also { starts.remove(it) }
    }

    /** A code login of [phone] through the app's UserBiz, with the code that the server sent. */
    protected fun login(act: BaseActivity, phone: String) {
        val biz = UserBiz.getInstance()
        var sent = false
        biz.sendVerifyCode(act, phone, "login", {}) { sent = true }
        await { sent }
        biz.codeLogin(act, phone, server.verifyCode(phone, "login")!!) {}
        await { biz.isLoggedIn() && biz.getUserInfo()?.phone == phone }
    }

    /** What a start reads: the login kept in the app's storage. */
    protected fun storedLogin(): Boolean {
        var logged: Boolean? = null
        UserBiz.getInstance().checkLoginStatus(app) { l, _ -> logged = l }
        await { logged != null }
        return logged!!
    }

    /** MainActivity started, with its three tabs shown. */
    protected fun main() = Robolectric.buildActivity(MainActivity::class.java).setup().also { c ->
        await { c.get().vBinding.bootomTabLayout.tabCount == 3 }
        idle()
    }
}

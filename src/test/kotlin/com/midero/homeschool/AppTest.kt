package com.midero.homeschool

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.test.platform.app.InstrumentationRegistry
import com.midero.homeschool.main.ui.activity.MainActivity
import com.midero.homeschool.user.UserBiz
import com.midero.homeschool.util.EventBus as AppEventBus
import org.robolectric.Robolectric
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.rules.ExternalResource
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

    @get:Rule
    val closesActivities = ClosesActivities()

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

/**
 * Closes what a test left open: each activity that it created and did not destroy is paused, stopped and destroyed
 * after it, and the app's event bus forgets the callbacks of those pages, so that their observers of the app's shared
 * state (the user, the parent lock, the event bus) do not act in the next test. On a device, the pages of one run are
 * not left behind for another.
 */
class ClosesActivities : ExternalResource() {
    private val open = LinkedHashMap<Activity, Lifecycle.State>()
    private val app get() = RuntimeEnvironment.getApplication()
    private val callbacks = object : Application.ActivityLifecycleCallbacks {
        override fun onActivityCreated(a: Activity, state: Bundle?) { open[a] = Lifecycle.State.CREATED }
        override fun onActivityStarted(a: Activity) { open[a] = Lifecycle.State.STARTED }
        override fun onActivityResumed(a: Activity) { open[a] = Lifecycle.State.RESUMED }
        override fun onActivityPaused(a: Activity) { open[a] = Lifecycle.State.STARTED }
        override fun onActivityStopped(a: Activity) { open[a] = Lifecycle.State.CREATED }
        override fun onActivityDestroyed(a: Activity) { open.remove(a) }
        override fun onActivitySaveInstanceState(a: Activity, state: Bundle) {}
    }

    override fun before() = app.registerActivityLifecycleCallbacks(callbacks)

    override fun after() {
        val ins = InstrumentationRegistry.getInstrumentation()
        open.toList().forEach { (a, state) ->
            if (state.isAtLeast(Lifecycle.State.RESUMED)) ins.callActivityOnPause(a)
            if (state.isAtLeast(Lifecycle.State.STARTED)) ins.callActivityOnStop(a)
            ins.callActivityOnDestroy(a)
        }
        app.unregisterActivityLifecycleCallbacks(callbacks)
        listOf("subscribers", "stickyObservers").forEach {
            (AppEventBus::class.java.getDeclaredField(it).apply { isAccessible = true }.get(AppEventBus) as MutableMap<*, *>).clear()
        }
    }
}

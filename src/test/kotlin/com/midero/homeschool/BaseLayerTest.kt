/*
 * Robolectric tests of the base layer: the app's sticky event bus, back-key handling in a page
 * with a fragment back stack, and PreferenceStore's typed values kept per file. Deliveries and
 * fragment transactions are queued on the paused main looper, so each check runs only after
 * idle().
 */
package com.midero.homeschool

import android.os.Looper
import android.view.KeyEvent
import androidx.fragment.app.Fragment
import com.midero.homeschool.main.ui.activity.AboutActivity
import com.midero.homeschool.util.EventBus
import event.SessionOverdueEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import prefs.PreferenceStore

@RunWith(RobolectricTestRunner::class)
class BaseLayerTest {
    /**
     * Runs every task already queued on the main looper, without moving the clock forward.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun stickyEventReachesEachObserverOnceAndIsConsumed() {
        val got = ArrayList<SessionOverdueEvent>()
        val first = SessionOverdueEvent()
        EventBus.postSticky(first)
        EventBus.observeSticky(SessionOverdueEvent::class.java) { got.add(it) }
        EventBus.observeSticky(SessionOverdueEvent::class.java) { got.add(it) }
        idle()
        // One entry, not two: between them the two observers receive the event posted before they
        // registered once, after which it is consumed.
        assertEquals(listOf(first), got)
        val second = SessionOverdueEvent()
        EventBus.postSticky(second)
        EventBus.postSticky(SessionOverdueEvent())
        idle()
        // Of the two posts made before idling, only the earlier one arrives.
        assertEquals(listOf(first, second), got)
        // Drops the sticky event so it is not carried into other tests.
        EventBus.removeSticky(SessionOverdueEvent::class.java)
    }

    @Test
    fun backPopsFragmentThenClosesPage() {
        val activity = Robolectric.buildActivity(AboutActivity::class.java).setup().get()
        val fm = activity.supportFragmentManager
        fm.beginTransaction().add(Fragment(), "f").addToBackStack(null).commit()
        idle()
        // A back press is dispatched as a key-down followed by a key-up, as the platform delivers
        // it.
        val back = { for (a in listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP)) activity.dispatchKeyEvent(KeyEvent(a, KeyEvent.KEYCODE_BACK)) }
        back()
        idle()
        assertNull(fm.findFragmentByTag("f"))
        assertFalse(activity.isFinishing)
        // With the back stack now empty, the same press finishes the page, and no idle is needed
        // before the check.
        back()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun preferencesKeepTypesPerFileAndClearOnlyTheUserFile() {
        val app = RuntimeEnvironment.getApplication()
        val global = "GLOBAL_USER_SETTING"
        PreferenceStore.putInt(app, "USER_SEL_GRADE", 5, global)
        PreferenceStore.put(app, "user_give_authorize", true, global)
        PreferenceStore.put(app, "n", 7L)
        PreferenceStore.put(app, "s", "x")
        assertEquals(5, PreferenceStore.get<Int>(app, "USER_SEL_GRADE", 0, global))
        // Files are separate: the key written to the global file is absent from the default one,
        // so get returns the default 0.
        assertEquals(0, PreferenceStore.get<Int>(app, "USER_SEL_GRADE", 0))
        assertTrue(PreferenceStore.get(app, "user_give_authorize", false, global))
        assertEquals(7L, PreferenceStore.get(app, "n", 0L))
        assertEquals("x", PreferenceStore.get(app, "s", ""))
        // Null removes the key instead of storing a value, so getString falls back to its null
        // default.
        PreferenceStore.put(app, "s", null)
        assertNull(PreferenceStore.getString(app, "s", null))
        PreferenceStore.clear(app)
        assertEquals(0L, PreferenceStore.get(app, "n", 0L))
        // Read through raw SharedPreferences: clear with no file argument emptied only the default
        // file.
        assertEquals(5, app.getSharedPreferences(global, 0).getInt("USER_SEL_GRADE", 0))
    }
}

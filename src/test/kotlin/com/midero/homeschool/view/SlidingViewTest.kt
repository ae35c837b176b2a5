/*
 * Checks how SlidingView settles after a drag. The child is a ScrollView with the id
 * define_sliding_desc_layout, and SlidingView sits in a FrameLayout with a 40 px left margin. drag
 * sends a synthetic touch sequence through dispatchTouchEvent, then advances the looper and calls
 * computeScroll frame by frame, and returns content.top. That value equals dragRange when the
 * panel is collapsed and 0 when it is expanded. The listener records only expanded and collapsed
 * callbacks, so their order can be compared after several drags.
 */
package com.midero.homeschool.view

import android.app.Activity
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.FrameLayout
import android.widget.ScrollView
import com.midero.homeschool.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SlidingViewTest {
    private val calls = ArrayList<String>()
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val content = ScrollView(activity).apply {
        id = R.id.define_sliding_desc_layout
        // A 5000 px tall child makes the ScrollView scrollable, which the last drag of the first
        // test relies on.
        addView(View(activity).apply { minimumHeight = 5000 })
    }
    private val sliding = SlidingView(activity).apply {
        addView(content, MATCH_PARENT, MATCH_PARENT)
        // as LayoutInflater does after adding the children
        View::class.java.getDeclaredMethod("onFinishInflate").apply { isAccessible = true }.invoke(this)
        setScrollListener(object : SlidingView.ScrollListener {
            override fun onScrolled(scrollY: Int) {}
            override fun onPositionChanged(mDragOffset: Int) {}
            override fun onExpanded() { calls.add("expanded") }
            override fun onCollapsed() { calls.add("collapsed") }
        })
        activity.setContentView(FrameLayout(activity).also { it.addView(this, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT).apply { leftMargin = 40 }) })
    }

    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun drag(dy: Int): Int {
        val t = SystemClock.uptimeMillis()
        // Touches start 50 px below the child's top edge, so they land on the child.
        val y = content.top + 50
        fun send(action: Int, at: Int, dt: Long) = sliding.dispatchTouchEvent(MotionEvent.obtain(t, t + dt, action, 100f, at.toFloat(), 0))
        send(MotionEvent.ACTION_DOWN, y, 0)
        // Five moves cover the distance in equal steps 10 ms apart. A final move to the same point
        // at 300 ms makes a pause before lifting, so the outcome follows distance rather than
        // release speed.
        for (i in 1..5) send(MotionEvent.ACTION_MOVE, y + dy * i / 5, i * 10L)
        send(MotionEvent.ACTION_MOVE, y + dy, 300)
        send(MotionEvent.ACTION_UP, y + dy, 310)
        // Fifty 16 ms frames give the settle about 800 ms to finish.
        repeat(50) {
            idle(16)
            sliding.computeScroll() // one frame of the settle
        }
        return content.top
    }

    @Test
    fun dragPastHalfwayExpandsOrCollapses() {
        idle(0)
        // Worked case: from collapsed (top = range), a drag up of 30% of range springs back to
        // range, while 70% reaches 0. From expanded, a drag down of 30% stays at 0, while 70%
        // returns to range. Every settle fires a callback, even one that ends where it started,
        // which gives the order collapsed, expanded, expanded, collapsed.
        val range = sliding.dragRange
        assertEquals(range, content.top)
        assertEquals(range, drag(-range * 3 / 10))
        assertEquals(0, drag(-range * 7 / 10))
        assertEquals(0, drag(range * 3 / 10))
        assertEquals(range, drag(range * 7 / 10))
        assertEquals(listOf("collapsed", "expanded", "expanded", "collapsed"), calls)
        assertEquals(0, drag(-range * 7 / 10))
        // With the inner ScrollView scrolled by 100, a downward drag scrolls the content back
        // instead of collapsing the panel. top stays 0 and scrollY drops below 100.
        content.scrollTo(0, 100)
        assertEquals(0, drag(range * 7 / 10))
        assertTrue(content.scrollY < 100)
    }

    @Test
    fun childIsAsWideAsTheViewAtALeftOffset() {
        idle(0)
        assertEquals(40, sliding.left)
        // The child spans the whole width of SlidingView, even though SlidingView starts at x =
        // 40.
        assertEquals(sliding.width, content.width)
    }
}

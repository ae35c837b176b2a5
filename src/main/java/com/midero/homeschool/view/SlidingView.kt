/*
 * Lays out its first child as a panel that can be dragged vertically between an expanded position
 * at the top and a collapsed one that leaves minHeight of it showing at the bottom. The init block
 * reads attributes that switch dragging on or off and set the minimum height, the id of an inner
 * scroll view, an optional app bar and the start position. onInterceptTouchEvent decides whether a
 * gesture goes to ViewDragHelper, which moves the panel through DragHelperCallback; the callback
 * updates contentTop and reports the position, expanded and collapsed to the ScrollListener.
 * onLayout places the child at contentTop, so that field is the state shared by dragging and
 * layout, and computeScroll drives the settle animation.
 */
package com.midero.homeschool.view

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import androidx.annotation.IdRes
import androidx.core.view.MotionEventCompat
import androidx.core.view.ViewCompat
import androidx.customview.widget.ViewDragHelper
import com.google.android.material.appbar.AppBarLayout
import com.midero.homeschool.R

class SlidingView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) : ViewGroup(context, attrs, defStyle) {

    /**
     * Created at the end of init with DragHelperCallback.
     */
    private val dragHelper: ViewDragHelper

    /**
     * 滑动到顶部的距离
     */
    var dragRange = 0
        /**
         * Set in onLayout as height - minHeight, e.g. 1200 px tall with minHeight 300 gives 900.
         */
        private set

    /**
     * 滑动的实时偏移量
     */
    private var slideOffset = 0.0f

    /**
     * 拖动开始的时的初始y坐标值。
     */
    private var initialY = 0

    /**
     * 滚动事件监听器
     */
    private var scrollListener: ScrollListener? = null

    private var scrollView: View? = null

    private var appBarLayout: AppBarLayout? = null
    /**
     * Forwards the inner scroll view's scrollY to the ScrollListener on every scroll change.
     */
    private var onScrollChangedListener: ViewTreeObserver.OnScrollChangedListener? = null
    private var dragView: View? = null

    /**
     * 拖动视图的顶部位置
     * <= 0 全部展开
     * >= dragRange 全部折叠
     */
    private var contentTop = -1

    /**
     * 触摸事件中激活的指针。ID
     */
    private var activePointerId = -1

    /**
     * 是否允许拖动
     */
    private var dragEnabled = false

    /**
     * 折叠时的最小可拖动高度。
     */
    private var minHeight = 0

    /** 不可为Recyclerview。 */
    @IdRes
    private val scrollViewId: Int
    @IdRes
    private val appBarLayoutId: Int
    /**
     * 初始位置
     * 0 收起，1显示
     */
    private var startPosition = 0

    /**
     * Only stores the value; it takes effect on the next layout pass.
     */
    fun setContentTop(top: Int) {
        contentTop = top
    }

    fun setMinHeight(minHeight: Int) {
        // Resetting contentTop to -1 makes onLayout pick the start position again with the new
        // range.
        contentTop = -1
        this.minHeight = minHeight
        requestLayout()
    }

    override fun computeScroll() {
        // continueSettling stays true while the settle animation runs, and each posted frame calls
        // computeScroll again until it ends.
        if (dragHelper.continueSettling(true)) {
            ViewCompat.postInvalidateOnAnimation(this)
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        scrollListener = null
        val viewTreeObserver = scrollView?.viewTreeObserver
        if (null != viewTreeObserver) {
            // Removes the listener that onFinishInflate registered on the scroll view.
            viewTreeObserver.removeOnScrollChangedListener(onScrollChangedListener)
        }
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        scrollView = findViewById(scrollViewId)
        // Only child 0 is dragged and positioned by onLayout.
        dragView = getChildAt(0)
        onScrollChangedListener = ViewTreeObserver.OnScrollChangedListener {
            scrollListener?.onScrolled(scrollView?.scrollY ?: 0)
        }
        scrollView?.let {
            val viewTreeObserver = it.viewTreeObserver
            if (null != viewTreeObserver) {
                viewTreeObserver.addOnScrollChangedListener(onScrollChangedListener)
            }
        }
        // appBarLayoutId is -1 when the attribute is absent, so no app bar is looked up.
        if (appBarLayoutId >= 0) {
            appBarLayout = findViewById(appBarLayoutId)
        }
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        val action = MotionEventCompat.getActionMasked(ev)
        when (action) {
            MotionEvent.ACTION_DOWN -> {
                activePointerId = MotionEventCompat.getPointerId(ev, 0)
                initialY = getPointerY(ev, activePointerId).toInt()
                // A touch above the panel's top is left to default handling.
                if (ev.y < contentTop) {
                    return super.onInterceptTouchEvent(ev)
                }
            }
            MotionEvent.ACTION_UP -> activePointerId = -1
            MotionEvent.ACTION_MOVE -> {
                if (activePointerId == -1) {
                    return false
                }
                // A positive dy means the finger has moved down since ACTION_DOWN.
                val dy = (getPointerY(ev, activePointerId) - initialY).toInt()
                // With slop 0, any scrollY above 0 counts as scrolled.
                val slop = 0
                // For a positive dy, defer to default handling when the scroll view is scrolled,
                // can still scroll up, or an app bar is present.
                if (signOf(dy) == 1) {
                    //向下滑
                    if ((scrollView?.scrollY ?: 0) > slop) {
                        return super.onInterceptTouchEvent(ev)
                    }
                    if (scrollView?.canScrollVertically(-1) == true) {
                        return super.onInterceptTouchEvent(ev)
                    }
                    if (appBarLayout != null) {
                        return super.onInterceptTouchEvent(ev)
                    }
                }
            }
            MotionEvent.ACTION_CANCEL -> {
                activePointerId = -1
                return false
            }
        }
        // In every other case ViewDragHelper decides whether to take over the gesture.
        return dragHelper.shouldInterceptTouchEvent(ev)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        if (dragEnabled) {
            dragRange = height - minHeight
            // -1 marks an unset position: startPosition 1 starts expanded at 0, otherwise
            // collapsed at dragRange.
            if (-1 == contentTop) {
                if (1 == startPosition) {
                    contentTop = 0
                } else {
                    contentTop = dragRange
                }
            }
            // Example: contentTop 900 in a 1200 px view leaves the top 300 px of the panel
            // visible.
            dragView!!.layout(0, contentTop, right - left, contentTop + dragView!!.measuredHeight)
        } else {
            // With dragging off the panel simply sits at the top.
            dragView!!.layout(0, 0, right - left, dragView!!.measuredHeight)
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Each child is measured with this view's own specs, and this view takes the spec sizes.
        measureChildren(widthMeasureSpec, heightMeasureSpec)
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val height = MeasureSpec.getSize(heightMeasureSpec)
        setMeasuredDimension(resolveSizeAndState(width, widthMeasureSpec, 0), resolveSizeAndState(height, heightMeasureSpec, 0))
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        val action = MotionEventCompat.getActionMasked(ev)
        if (action == MotionEvent.ACTION_DOWN) {
            // Touches above the panel are not handled by the drag helper.
            if (ev.y < contentTop) {
                return super.onTouchEvent(ev)
            }
        }
        dragHelper.processTouchEvent(ev)
        // Returning true keeps the rest of the gesture coming here.
        return true
    }

    fun setScrollListener(scrollListener: ScrollListener) {
        this.scrollListener = scrollListener
    }

    interface ScrollListener {
        fun onScrolled(scrollY: Int) {}
        fun onPositionChanged(mDragOffset: Int) {}
        fun onExpanded() {}
        fun onCollapsed() {}
    }

    private inner class DragHelperCallback : ViewDragHelper.Callback() {
        override fun tryCaptureView(child: View, pointerId: Int): Boolean {
            // Only the panel can be captured for dragging.
            return child == dragView
        }

        override fun clampViewPositionVertical(child: View, top: Int, dy: Int): Int {
            val minTop = paddingTop
            // Keeps the top between paddingTop and dragRange, e.g. with paddingTop 0 and range
            // 900, -50 becomes 0 and 1000 becomes 900.
            return Math.min(Math.max(top, minTop), dragRange)
        }

        override fun getViewVerticalDragRange(child: View): Int {
            return dragRange
        }

        override fun onViewPositionChanged(changedView: View, left: Int, top: Int, dx: Int, dy: Int) {
            contentTop = top
            // 0 when expanded and 1 when collapsed, e.g. top 450 of range 900 gives 0.5.
            slideOffset = contentTop.toFloat() / dragRange
            val listener = scrollListener
            if (listener != null) {
                listener.onPositionChanged(contentTop)
                if (contentTop == dragRange) {
                    listener.onCollapsed()
                } else if (contentTop == 0) {
                    listener.onExpanded()
                }
            }
        }

        override fun onViewReleased(releasedChild: View, xvel: Float, yvel: Float) {
            val top = paddingTop
            // A downward fling collapses; with no vertical speed the panel collapses only if it is
            // past halfway, otherwise it expands.
            val finalTop = if (yvel > 0 || yvel == 0f && slideOffset > 0.5f) {
                top + dragRange
            } else {
                top
            }
            dragHelper.settleCapturedViewAt(releasedChild.left, finalTop)
            // Invalidating starts the computeScroll calls that animate the settle.
            invalidate()
        }
    }

    companion object {
        /**
         * Returns -1 when the pointer id is not found in this event.
         */
        fun getPointerY(ev: MotionEvent, pointerId: Int): Float {
            val index = MotionEventCompat.findPointerIndex(ev, pointerId)
            // Returns -1 when the pointer id is not in this event. The drag is vertical, so this
            // is the pointer's y.
            return if (index < 0) {
                -1f
            } else ev.getY(index)
        }

        /**
         * Returns 1, -1 or 0 for positive, negative or zero input.
         */
        fun signOf(i: Int): Int {
            if (i > 0) {
                return 1
            }
            return if (i < 0) -1 else 0
        }
    }

    init {
        val a = context.obtainStyledAttributes(attrs, R.styleable.SlidingView)
        try {
            dragEnabled = a.getBoolean(R.styleable.SlidingView_dragEnabled, true)
            minHeight = a.getDimensionPixelSize(R.styleable.SlidingView_minDragHeight,
                    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 200f, context.resources.displayMetrics).toInt())
            scrollViewId = a.getResourceId(R.styleable.SlidingView_dragScrollView, R.id.define_sliding_desc_layout)
            appBarLayoutId = a.getResourceId(R.styleable.SlidingView_appBarLayout, -1)
            startPosition = a.getInt(R.styleable.SlidingView_startPosition, 0)
        } finally {
            a.recycle()
        }
        // Sensitivity 1.0 keeps ViewDragHelper's default touch slop.
        dragHelper = ViewDragHelper.create(this, 1.0f, DragHelperCallback())
    }
}

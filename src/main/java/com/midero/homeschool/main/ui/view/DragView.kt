/*
 * Lets a LinearLayout be dragged by changing its translation, while its children still receive
 * taps. onInterceptTouchEvent watches the gesture and takes it over only once the finger passes
 * the touch slop. From then on, onTouchEvent moves the view relative to where the touch began. Raw
 * screen coordinates are used because the view's own coordinates shift as it moves.
 */
package com.midero.homeschool.main.ui.view

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.LinearLayout
import kotlin.math.hypot

/**
 * A floating bar (a row of views) the user can drag anywhere inside its parent. A touch that moves
 * less than the touch slop stays a tap on the child under it.
 */
class DragView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {

    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private var downRawX = 0f
    private var downRawY = 0f
    /**
     * Translation captured at ACTION_DOWN. Each move adds the total finger offset to this base
     * instead of adding up small steps.
     */
    private var startTranslationX = 0f
    private var startTranslationY = 0f
    private var dragging = false

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> startTouch(ev)
            MotionEvent.ACTION_MOVE -> if (!dragging) dragging = movedBeyondSlop(ev)
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> dragging = false
        }
        // Returning true once dragging starts sends ACTION_CANCEL to the child and routes the rest
        // of the gesture to onTouchEvent.
        return dragging
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> startTouch(ev)
            MotionEvent.ACTION_MOVE -> {
                if (!dragging) dragging = movedBeyondSlop(ev)
                // Example: down at rawX 100 with translationX 20, then a move to rawX 150, gives a
                // target of 70 before moveTo clamps it.
                if (dragging) moveTo(startTranslationX + ev.rawX - downRawX, startTranslationY + ev.rawY - downRawY)
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> dragging = false
        }
        // Always consumes the event, so a touch that lands on the bar itself rather than a child
        // still receives its MOVE events.
        return true
    }

    private fun startTouch(ev: MotionEvent) {
        downRawX = ev.rawX
        downRawY = ev.rawY
        startTranslationX = translationX
        startTranslationY = translationY
        dragging = false
    }

    private fun movedBeyondSlop(ev: MotionEvent): Boolean =
        hypot(ev.rawX - downRawX, ev.rawY - downRawY) > touchSlop

    /** Keeps the whole bar inside the parent. */
    private fun moveTo(x: Float, y: Float) {
        val parentView = parent as? View ?: return
        // The lower bound -left keeps the left edge at the parent's 0, and parent width minus
        // right keeps the right edge inside. coerceAtLeast stops the upper bound from falling
        // below the lower one, so coerceIn does not throw. Example: left 10, right 310 and parent
        // width 200 give the range -10..-10.
        translationX = x.coerceIn(-left.toFloat(), (parentView.width - right).toFloat().coerceAtLeast(-left.toFloat()))
        translationY = y.coerceIn(-top.toFloat(), (parentView.height - bottom).toFloat().coerceAtLeast(-top.toFloat()))
    }
}

/*
 * Turns raw touch events into drag, fling and pinch-scale callbacks on an OnGestureListener.
 * onTouchEvent sends every event first to a platform ScaleGestureDetector for pinch factors, then
 * to handleMotionEvent, which follows one active pointer, reports movement past the touch slop as
 * drag deltas, and on lift turns tracked velocity into a fling. Pointer id, last position, drag
 * flag and the VelocityTracker carry state between events, so a gesture must start with
 * ACTION_DOWN, where the tracker is obtained and the drag flag reset.
 */
package com.midero.homeschool.imageprocess.ui

import android.content.Context
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.VelocityTracker
import android.view.ViewConfiguration
import gesture.OnGestureListener
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.sqrt

class CustomGestureDetector(private val context: Context, private val listener: OnGestureListener) {

    /**
     * Id of the followed pointer; while it is -1, lookups fall back to id 0.
     */
    private var activePointerId: Int = -1
    /**
     * Recomputed on DOWN and every MOVE because indices shift as fingers go down or up;
     * findPointerIndex yields -1 for an unknown id.
     */
    private var activePointerIndex = 0
    private var lastX: Float = 0f
    private var lastY: Float = 0f
    private val touchSlop: Float
    private var isDragging: Boolean = false
    private val minFlingVelocity: Float
    private var velocityTracker: VelocityTracker? = null
    private val scaleDetector: ScaleGestureDetector

    init {
        val vc = ViewConfiguration.get(context)
        minFlingVelocity = vc.scaledMinimumFlingVelocity.toFloat()
        touchSlop = vc.scaledTouchSlop.toFloat()
        val scaleDetectorListener = object : ScaleGestureDetector.OnScaleGestureListener {
            override fun onScale(detector: ScaleGestureDetector): Boolean {
                val scaleFactor = detector.scaleFactor
                // NaN or infinite factors return false, so the detector does not treat the event
                // as handled; a negative factor counts as handled but is not forwarded.
                if (!java.lang.Float.isNaN(scaleFactor) && !java.lang.Float.isInfinite(scaleFactor)) {
                    if (scaleFactor >= 0) {
                        getListener().onScale(
                            scaleFactor, detector.focusX, detector.focusY
                        )
                    }
                    return true
                }
                return false
            }

            override fun onScaleBegin(detector: ScaleGestureDetector): Boolean {
                return true
            }

            override fun onScaleEnd(detector: ScaleGestureDetector) {

            }
        }
        scaleDetector = ScaleGestureDetector(context, scaleDetectorListener)
    }

    fun getListener(): OnGestureListener {
        return listener
    }


    /**
     * An invalid stored index makes getX throw, and the first pointer's x is used instead.
     */
    private fun getActiveX(ev: MotionEvent): Float {
        try {
            return ev.getX(activePointerIndex)
        } catch (e: Exception) {
            return ev.x
        }

    }

    private fun getActiveY(ev: MotionEvent): Float {
        try {
            return ev.getY(activePointerIndex)
        } catch (e: Exception) {
            return ev.y
        }
    }

    private fun handleMotionEvent(ev: MotionEvent): Boolean {
        when (ev.action and MotionEvent.ACTION_MASK) {
            MotionEvent.ACTION_DOWN -> {
                activePointerId = ev.getPointerId(0)
                activePointerIndex = ev.findPointerIndex(if (activePointerId == -1) 0 else activePointerId)
                //------------------------------------- get velocity begin -------------------------------------
                velocityTracker = VelocityTracker.obtain()
                // A fresh tracker per gesture, released on UP or CANCEL.
                velocityTracker?.addMovement(ev)
                //------------------------------------- get velocity end -------------------------------------

                lastX = getActiveX(ev)
                lastY = getActiveY(ev)
                isDragging = false
                return true
            }

            MotionEvent.ACTION_MOVE -> {
                activePointerIndex = ev.findPointerIndex(if (activePointerId == -1) 0 else activePointerId)

                val activeX = getActiveX(ev)
                val activeY = getActiveY(ev)
                val dx = activeX - lastX
                val dy = activeY - lastY

                // Until the slop is crossed, lastX/lastY stay at the touch-down point, so dx/dy
                // measure total travel: with an 8 px slop, dx 6 and dy 8 give distance 10,
                // dragging starts, and the first onDrag carries the full (6, 8).
                if (!isDragging) {
                    isDragging = sqrt((dx * dx).toDouble() + dy * dy) >= touchSlop
                }

                if (isDragging) {
                    listener.onDrag(dx, dy)
                    // Once dragging, the reference point advances each move, so later deltas are
                    // per-event increments.
                    lastX = activeX
                    lastY = activeY

                    // get velocity begin
                    velocityTracker?.addMovement(ev)
                    // get velocity end
                }

                return true
            }

            MotionEvent.ACTION_UP -> {
                if (isDragging) {
                    // Only a drag can fling; a tap that never left the slop just releases the
                    // tracker.
                    if (velocityTracker != null) {
                        lastX = getActiveX(ev)
                        lastY = getActiveY(ev)

                        // Compute velocity in pixels per second
                        velocityTracker!!.addMovement(ev)
                        // 1000 puts the velocity in pixels per second.
                        velocityTracker!!.computeCurrentVelocity(1000)

                        val vX = velocityTracker!!.xVelocity
                        val vY = velocityTracker!!.yVelocity

                        // If the velocity reaches minVelocity, perform a fling
                        if (max(abs(vX), abs(vY)) >= minFlingVelocity) {
                            // Velocities are passed negated, so a rightward swipe arrives as a
                            // negative x velocity.
                            listener.onFling(lastX, lastY, -vX, -vY)
                        }
                    }
                }
                // Recycle Velocity Tracker
                if (velocityTracker != null) {
                    velocityTracker!!.recycle()
                    velocityTracker = null
                }

                return true
            }

            MotionEvent.ACTION_CANCEL -> {
                // Recycle Velocity Tracker
                if (velocityTracker != null) {
                    velocityTracker!!.recycle()
                    velocityTracker = null
                }
                return true
            }

            MotionEvent.ACTION_POINTER_UP -> {
                val pointerIndex = getPointerIndexFromAction(ev.action)
                val pointerId = ev.getPointerId(pointerIndex)
                // When the followed finger lifts, the other of the first two pointers takes over
                // and lastX/lastY jump to it, so the next MOVE does not report the gap between
                // fingers as a drag.
                if (pointerId == activePointerId) {
                    val newPointIndex = if (pointerIndex == 0) 1 else 0
                    activePointerId = ev.getPointerId(newPointIndex)
                    lastX = ev.getX(newPointIndex)
                    lastY = ev.getY(newPointIndex)
                }
                return true
            }


            else -> return true
        }
    }

    fun onTouchEvent(ev: MotionEvent): Boolean {
        try {
            // The scale detector sees every event too, so a pinch can also produce onDrag calls.
            scaleDetector.onTouchEvent(ev)
            return handleMotionEvent(ev)
        } catch (e: java.lang.IllegalArgumentException) {
            return true
        }
    }

    companion object {
        /**
         * Action 0x0106 (pointer 1 going up) masks to 0x0100 and shifts right by 8, giving index
         * 1.
         */
        fun getPointerIndexFromAction(action: Int): Int {
            return (action and MotionEvent.ACTION_POINTER_INDEX_MASK) shr MotionEvent.ACTION_POINTER_INDEX_SHIFT
        }
    }

}

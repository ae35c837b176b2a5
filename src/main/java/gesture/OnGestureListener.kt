package gesture

/** What CustomGestureDetector reports: a drag by (dx, dy), a fling with its velocity, a pinch by a factor about a focus. */
interface OnGestureListener {
    fun onDrag(dx: Float, dy: Float)

    fun onFling(startX: Float, startY: Float, velocityX: Float, velocityY: Float)

    fun onScale(scaleFactor: Float, focusX: Float, focusY: Float)
}

// Stand-in for com.qfleng.cvkit (the native OpenCV image kit), which is not served: an image matrix, here the
// ARGB pixels of a bitmap held in memory.
package com.qfleng.cvkit.cv

class Mat() {
    internal var pixels: IntArray = IntArray(0)
    internal var width: Int = 0
    internal var height: Int = 0

    /** The pixels of [region] of [src] (a copy), clipped to [src]. */
    constructor(src: Mat, region: geometry.Region) : this() {
        val x = region.x.coerceIn(0, src.width)
        val y = region.y.coerceIn(0, src.height)
        width = region.width.coerceIn(0, src.width - x)
        height = region.height.coerceIn(0, src.height - y)
        pixels = IntArray(width * height) { src.pixels[(y + it / width) * src.width + x + it % width] }
    }

    fun cols(): Int = width

    fun rows(): Int = height

    fun release() {
        pixels = IntArray(0)
        width = 0
        height = 0
    }
}

// Stand-in for com.qfleng.cvkit (the native OpenCV image kit), which is not served: an image matrix, here the
// ARGB pixels of a bitmap held in memory.
package com.qfleng.cvkit.cv

class Mat {
    internal var pixels: IntArray = IntArray(0)
    internal var width: Int = 0
    internal var height: Int = 0

    fun cols(): Int = width

    fun rows(): Int = height

    fun release() {
        pixels = IntArray(0)
        width = 0
        height = 0
    }
}

package com.midero.homeschool.mediaplayer.utils

import android.content.Context

object DisplayUtils {
    /** Width of the screen in pixels, in the current orientation. */
    fun getScreenWidth(context: Context): Int = context.resources.displayMetrics.widthPixels
}

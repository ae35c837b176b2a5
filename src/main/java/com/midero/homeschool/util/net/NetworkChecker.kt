package com.midero.homeschool.util.net

import android.content.Context
import android.net.ConnectivityManager

object NetworkChecker {
    /** True when the system reports a connected active network. */
    @JvmStatic
    fun isAvailable(ctx: Context): Boolean {
        val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
        return cm?.activeNetworkInfo?.isConnected == true
    }
}

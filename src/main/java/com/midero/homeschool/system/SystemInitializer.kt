package com.midero.homeschool.system

import android.app.Activity
import android.content.Context
import android.os.Build

/**
 * Device/app identity sent with every request (User-Agent and Yqj-User-Agent headers).
 */
object SystemInitializer {
    @Volatile
    private var userAgent: String? = null

    /** Builds the user agent once consent is given, before the first request. */
    fun init(activity: Activity) {
        getUserAgent(activity)
    }

    /** e.g. "dyctb/1.0 (Android 10; Pixel 3; net.yiqijiao.ctb)". */
    fun getUserAgent(ctx: Context): String {
        userAgent?.let { return it }
        val versionName = try {
            ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName ?: ""
        } catch (e: Exception) {
            ""
        }
        val ua = "dyctb/$versionName (Android ${Build.VERSION.RELEASE}; ${Build.MODEL}; ${ctx.packageName})"
        userAgent = ua
        return ua
    }
}

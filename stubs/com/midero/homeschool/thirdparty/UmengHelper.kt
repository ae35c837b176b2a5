// Stand-in for the app's Umeng SDK setup (Umeng is not served): it only records that the
// analytics were set up after the privacy consent.
package com.midero.homeschool.thirdparty

import android.app.Application
import android.util.Log

object UmengHelper {
    @Volatile
    var isInitialized = false
        private set

    fun init(application: Application) {
        isInitialized = true
        Log.d("UmengHelper", "analytics stand-in set up for ${application.packageName}")
    }
}

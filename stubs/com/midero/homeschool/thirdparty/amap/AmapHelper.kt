// Stand-in for the AMap location SDK behind the app's AmapHelper (a location service, not rebuilt): there is
// no location fix here, so every request is answered with none.
package com.midero.homeschool.thirdparty.amap

import android.app.Activity
import android.app.Application

class AmapHelper private constructor(val application: Application) {
    class Location(val city: String, val longitude: Double, val latitude: Double)

    fun requestLocation(activity: Activity, locationChanged: (Location?) -> Unit) {
        activity.runOnUiThread { locationChanged(null) }
    }

    companion object {
        fun init(application: Application) = AmapHelper(application)
    }
}

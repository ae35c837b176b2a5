/*
 * Shows the app name with its version on the about page; other screens open it through launch.
 */
package com.midero.homeschool.main.ui.activity

import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import com.midero.homeschool.BaseActivity
import com.midero.homeschool.R

/**
 * App name and version.
 */
class AboutActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about)
        setPageTitle(getString(R.string.about_us))
        // versionName can be null, so an empty string is used instead; the label then reads the
        // app name followed by " V" and nothing more.
        val version = packageManager.getPackageInfo(packageName, 0).versionName ?: ""
        findViewById<TextView>(R.id.tvAppVersion).text = getString(R.string.app_name) + " V" + version
    }

    companion object {
        fun launch(activity: BaseActivity) {
            activity.startActivity(Intent(activity, AboutActivity::class.java))
        }
    }
}

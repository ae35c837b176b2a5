/*
 * Shows whether the app may post notifications and sends the user to the system settings to change
 * that. The click handler is set once in onCreate and picks the settings intent by API level. The
 * label is filled in onResume, so the state is read again each time the user comes back from the
 * settings screen.
 */
package com.midero.homeschool.main.ui.activity

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.widget.TextView
import androidx.core.app.NotificationManagerCompat
import com.midero.homeschool.BaseActivity
import com.midero.homeschool.R

/**
 * Shows whether the app may post notifications; the row opens the system setting for them.
 */
class NotificationSettingActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_notification_setting)
        setPageTitle(getString(R.string.notification_setting))
        findViewById<TextView>(R.id.tvNotificationState).setOnClickListener {
            // API 26 and later have a per-app notification settings screen keyed by package name;
            // older versions fall back to the app's general details page, addressed by a package:
            // URI.
            val intent = if (Build.VERSION.SDK_INT >= 26) {
                Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, packageName)
            } else {
                Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                    .setData(android.net.Uri.fromParts("package", packageName, null))
            }
            startActivity(intent)
        }
    }

    override fun onResume() {
        super.onResume()
        // Read on every resume rather than once in onCreate, so a change made in system settings
        // shows when the user returns.
        val enabled = NotificationManagerCompat.from(this).areNotificationsEnabled()
        findViewById<TextView>(R.id.tvNotificationState).text =
            getString(if (enabled) R.string.has_opened else R.string.go_to_setting)
    }

    companion object {
        fun launch(activity: BaseActivity) {
            activity.startActivity(Intent(activity, NotificationSettingActivity::class.java))
        }
    }
}

package com.midero.homeschool.util

import android.app.Activity
import android.content.Intent
import android.os.Bundle

/** Opens app screens. */
object ActivityNavigator {
    /**
     * Starts [cls] with the extras in [bundle]; a requestCode >= 0 starts it for a result.
     * clozeLastPage finishes the calling page; isAddToHostStack = false keeps the new page out of
     * the back stack (it is gone once the user leaves it).
     */
    fun startActivity(
        activity: Activity,
        cls: Class<out Activity>,
        bundle: Bundle? = null,
        requestCode: Int = -1,
        clozeLastPage: Boolean = false,
        isAddToHostStack: Boolean = true
    ) {
        val intent = Intent(activity, cls)
        if (bundle != null) {
            intent.putExtras(bundle)
        }
        if (!isAddToHostStack) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
        }
        if (requestCode >= 0) {
            activity.startActivityForResult(intent, requestCode)
        } else {
            activity.startActivity(intent)
        }
        if (clozeLastPage) {
            activity.finish()
        }
    }
}

/*
 * Shows short toasts by posting to the handler from App's getHandler, so callers on any thread go
 * through that one handler. The JvmName variants give Java callers plain static functions, and
 * every path requires the application context to be App, otherwise the cast throws
 * ClassCastException.
 */
package com.midero.homeschool.util

import android.content.Context
import android.widget.Toast
import androidx.annotation.StringRes
import com.midero.homeschool.App

fun Context.showToastRes(@StringRes resId: Int) {
    (applicationContext as App).getHandler().post {
        // The lambda's receiver is the calling context, not the application context, so the toast
        // is built with it.
        makeToastRes(resId)
    }
}

fun Context.showToastText(text: String?) {
    (applicationContext as App).getHandler().post {
        makeToastText(text)
    }
}

@JvmName("showToastTextOf")
fun showToastText(context: Context, text: String?) {
    context.showToastText(text)
}

@JvmName("showToastResOf")
fun showToastRes(context: Context, @StringRes resId: Int) {
    context.showToastRes(resId)
}

private fun Context.makeToastText(text: String?) {
    Toast.makeText(this, text, Toast.LENGTH_SHORT).show()
}

private fun Context.makeToastRes(@StringRes resId: Int) {
    Toast.makeText(this, getString(resId), Toast.LENGTH_SHORT).show()
}

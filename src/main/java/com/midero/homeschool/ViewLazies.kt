package com.midero.homeschool

import android.app.Activity
import android.view.View
import androidx.annotation.ColorRes
import androidx.annotation.IdRes
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

/**
 * Lazy lookups like the ViewHolder ones in base/BaseViewHolder.kt: resolved on first access, then
 * cached, so read them only once the content view exists.
 */
fun <T : View> Activity.bindView(@IdRes id: Int): Lazy<T> {
    return lazy { findViewById<T>(id) }
}

fun <T : View> Fragment.bindView(@IdRes id: Int): Lazy<T> {
    return lazy { requireView().findViewById<T>(id) }
}

fun Activity.bindColor(@ColorRes id: Int): Lazy<Int> {
    return lazy { ContextCompat.getColor(this, id) }
}

fun Activity.bindString(@StringRes id: Int): Lazy<String> {
    return lazy { getString(id) }
}

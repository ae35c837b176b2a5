/*
 * Hides or shows the soft keyboard through the InputMethodManager system service.
 */
package com.midero.toolkit.util

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager

object KeyboardUtil {
    @JvmStatic
    fun hideKeyboard(activity: Activity?) {
        // Uses the focused view's window token, or the decor view's when nothing has focus; a null
        // activity does nothing.
        val view = activity?.currentFocus ?: activity?.window?.decorView ?: return
        imm(view.context).hideSoftInputFromWindow(view.windowToken, 0)
    }

    @JvmStatic
    fun showKeyboard(view: View) {
        view.requestFocus()
        imm(view.context).showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
    }

    private fun imm(ctx: Context) = ctx.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
}

// Stand-in for the app's WeChat OpenSDK wrapper (the WeChat SDK is not served). No WeChat app can
// be reached: sign-in reports failure (empty code) unless a test's own call has handed in an
// authorisation code (handInAuthCode, used once); a web page is shared through the system share
// sheet.
package com.midero.homeschool.thirdparty

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap

class WxHelper(private val context: Context) {

    /** WeChat OAuth: gives the temporary code, "" on failure (no WeChat: only a handed-in code). */
    fun requestAuth(callback: (code: String) -> Unit) {
        val code = handedInCode
        handedInCode = ""
        callback(code)
    }

    companion object {
        private var handedInCode = ""

        /** For a test's own call only: the next authorisation answers [code], once. */
        @JvmStatic
        fun handInAuthCode(code: String) {
            handedInCode = code
        }
    }

    fun shareWebpage(title: String, thumb: Bitmap?, description: String, url: String) {
        val text = listOf(title, description, url).filter { it.isNotEmpty() }.joinToString("\n")
        val send = Intent(Intent.ACTION_SEND)
            .setType("text/plain")
            .putExtra(Intent.EXTRA_SUBJECT, title)
            .putExtra(Intent.EXTRA_TEXT, text)
        val chooser = Intent.createChooser(send, title)
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(chooser)
    }
}

// Stand-in for the app's ShareSDK wrapper (ShareSDK is not served): sharing goes through the
// system share sheet with the link's title and url.
package com.midero.homeschool.thirdparty.sharesdk

import android.content.Context
import android.content.Intent

object ShareHelper {
    @Volatile
    var isInitialized = false
        private set

    fun init() {
        isInitialized = true
    }

    fun share(ctx: Context, content: ShareContent) {
        val text = listOfNotNull(content.title, content.description, content.url)
            .filter { it.isNotEmpty() }.joinToString("\n")
        val send = Intent(Intent.ACTION_SEND)
            .setType("text/plain")
            .putExtra(Intent.EXTRA_SUBJECT, content.title ?: "")
            .putExtra(Intent.EXTRA_TEXT, text)
        val chooser = Intent.createChooser(send, content.title ?: "")
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        ctx.startActivity(chooser)
    }
}

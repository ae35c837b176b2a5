/*
 * Copies plain text to the system clipboard under the label "text", replacing whatever clip was
 * there before.
 */
package clipboard

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context

object CopyHelper {
    /** Puts [text] on the system clipboard. */
    fun copy(ctx: Context, text: String) {
        val clipboard = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText("text", text))
    }
}

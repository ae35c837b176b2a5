// Stand-in for the customer-service chat SDK (not served): there is no chat to open, so the user
// is told so.
package customerservice

import android.content.Context
import android.util.Log
import android.widget.Toast

object ServiceChatLauncher {
    fun launch(context: Context, userId: String, sourceTitle: String, sourcePage: String) {
        Log.d("ServiceChatLauncher", "chat asked from $sourcePage ($sourceTitle)")
        Toast.makeText(context, "在线客服暂不可用", Toast.LENGTH_SHORT).show()
    }
}

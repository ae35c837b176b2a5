package oraleval

import android.content.Context
import com.unisound.edu.oraleval.sdk.sep15.IOralEvalSDK
import com.unisound.edu.oraleval.sdk.sep15.OralEvalSDKFactory

/** The app's one oral evaluation at a time: a new start drops the one before, release drops it on leaving. */
object OralEvalManager {
    private var current: IOralEvalSDK? = null

    /** Scores the user's reading of [refText]; null when there is no text to read. */
    fun startEval(context: Context, refText: String?, callback: IOralEvalSDK.ICallback): IOralEvalSDK? {
        if (refText.isNullOrEmpty()) return null
        current?.cancel()
        return OralEvalSDKFactory.start(context, refText, callback).also { current = it }
    }

    fun release(context: Context) {
        current?.cancel()
        current = null
    }
}

package com.midero.toolkit.util.coroutine

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class CoroutineHelper {
    companion object {
        private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

        /**
         * Runs [block] on [dispatcher]. Back on the main thread: its result goes to [onResult] and
         * then [success]; a throwable from the block goes to [error] (message, throwable), or is
         * printed when there is no [error].
         */
        fun <T> execute(
            block: suspend CoroutineScope.() -> T,
            dispatcher: CoroutineDispatcher = Dispatchers.IO,
            onResult: ((T) -> Unit)? = null,
            success: ((T) -> Unit)? = null,
            error: ((String?, Throwable) -> Unit)? = null
        ): Job = scope.launch {
            val result = try {
                withContext(dispatcher, block)
            } catch (e: CancellationException) {
                throw e
            } catch (t: Throwable) {
                if (error != null) error(t.message, t) else t.printStackTrace()
                return@launch
            }
            onResult?.invoke(result)
            success?.invoke(result)
        }
    }
}

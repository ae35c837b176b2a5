package u6

import okhttp3.Headers

/**
 * The outcome of one HTTP call: the status code (-1 when nothing was received: no network or an
 * I/O failure), the response body and its headers.
 */
class HttpResult(
    private val code: Int = -1,
    val body: String? = null,
    private val headers: Headers? = null
) {
    fun getCode(): Int = code

    /** Header lookup is case-insensitive; null when absent or when no response came back. */
    fun header(name: String): String? = headers?.get(name)
}

package e5

import u6.HttpResult

/** Posted on the EventBus after a request whose handler did not consume the result. */
class RequestResultEvent(val code: Int, val result: HttpResult, val url: String)

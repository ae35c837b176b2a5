/*
 * Sends HTTP requests through one OkhttpImpl owned by a lazily created singleton. RequestBuilder
 * gathers the URL, method, headers and either a JSON body or form parameters. execute then picks
 * the body or form path and reports the result to a ResultHandler or as a RequestResultEvent on
 * EventBus. Headers are built once, in the builder's constructor, from the user agent, login state
 * and channel config, so a login change after construction is not reflected in that builder.
 */
package com.midero.homeschool.util.net

import android.content.Context
import com.midero.homeschool.main.biz.ConfigBiz
import com.midero.homeschool.system.SystemInitializer
import com.midero.homeschool.user.UserBiz
import com.midero.homeschool.util.EventBus
import com.midero.toolkit.net.http.OkhttpImpl
import e5.RequestResultEvent
import r6.KeyValuePair
import u6.HttpResult

class HttpRequester private constructor() {
    private val okhttp = OkhttpImpl()

    companion object {
        // SYNCHRONIZED lazy: the first access from any thread creates the single instance, and
        // later accesses reuse it.
        private val instance by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            HttpRequester()
        }


        // On a companion function this locks the companion object, so concurrent header builds run
        // one at a time.
        @Synchronized
        fun buildHeaders(ctx: Context): HashMap<String, String> {
            val headers = HashMap<String, String>()
            // The same user agent value is sent under two header names.
            headers["User-Agent"] = SystemInitializer.getUserAgent(ctx)
            headers["Yqj-User-Agent"] = SystemInitializer.getUserAgent(ctx)
            headers["X-APP-KEY"] = "YOUR_APP_KEY"
            // flavor value fixed at build time
            val xWitWorkProductValue =
                if ("notes" == "zxb") "zxb" else if ("notes" == "notes") "dyctb" else "yqj-app"
            // Both comparisons above are between constant strings, so this header is always dyctb.
            headers["X-WitWork-Product"] = xWitWorkProductValue
            // Session and token headers are added only when logged in and only if non-empty; an
            // empty value leaves the header out.
            if (UserBiz.getInstance().isLoggedIn()) {
                val sessionId = UserBiz.getInstance().getSessionId()
                val jwtToken = UserBiz.getInstance().getJwtToken()
                if (!sessionId.isNullOrEmpty()) {
                    headers["YQJ-APP-USER-SESSION-ID"] = sessionId
                }
                if (!jwtToken.isNullOrEmpty()) {
                    headers["Authorization"] = jwtToken
                }
            }
            if (ConfigBiz.isChannelEnabled) {
                headers["X-Yqj-Channel"] = ConfigBiz.channel
            }
            headers["YQJ-APP-BUSINESS-AGENT"] = "official"
            return headers
        }

    }

    private fun requestWithBody(
        method: Int,
        url: String,
        headers: HashMap<String, String>,
        body: String?
    ): HttpResult {
        var body = body
        // A null body is sent as an empty string.
        if (body == null) {
            body = ""
        }
        return okhttp.requestJson(method, url, body, headers)
    }

    private fun requestWithForm(
        method: Int,
        url: String,
        headers: HashMap<String, String>,
        parameters: List<KeyValuePair<String, String>>?
    ): HttpResult {
        var parameters: List<KeyValuePair<String, String>>? = parameters
        // Null parameters become an empty list, so requestForm always gets a list.
        if (parameters == null) {
            parameters = ArrayList<KeyValuePair<String, String>>()
        }
        return okhttp.requestForm(method, url, parameters, headers)
    }

    open class ResultHandler {
        /**
         * The base implementation throws, so subclasses must override it; returning true marks the
         * result handled and suppresses the EventBus post.
         */
        open fun handle(response: HttpResult): Boolean {
            throw NullPointerException()
        }
    }

    class RequestBuilder(private val context: Context, private var url: String) {
        private var response: HttpResult
        private var json: String? = null
        private var parameters: List<KeyValuePair<String, String>>? = null
        /**
         * Method codes pass to OkhttpImpl unchanged, except on the JSON body path in execute.
         */
        private var method: Int = 1
        private var headers: HashMap<String, String>

        init {
            response = HttpResult()
            headers = buildHeaders(context)
            // Every builder starts with X-Yqj-Service set to appapi; a later setService call
            // overwrites it.
            setService("appapi")
        }

        fun setParameters(parameters: List<KeyValuePair<String, String>>): RequestBuilder {
            this.parameters = parameters
            return this
        }

        fun setMethod(method: Int): RequestBuilder {
            this.method = method
            return this
        }

        fun setJsonBody(json: String): RequestBuilder {
            this.json = json
            return this
        }

        fun setPathParams(pathList: List<KeyValuePair<String, String>>): RequestBuilder {
            for (param in pathList) {
                // Replaces every occurrence of the braced key, e.g. /books/{id} with id=7 becomes
                // /books/7; placeholders without a pair stay in the URL.
                url = url.replace("{${param.key}}", param.value)
            }
            return this
        }

        fun setService(platformValue: String): RequestBuilder {
            headers["X-Yqj-Service"] = platformValue
            return this
        }

        fun execute(resultHandler: ResultHandler? = null): HttpResult {
            // When the network is unavailable no request is sent, and the handler or event still
            // receives the HttpResult from init or from an earlier execute.
            if (NetworkChecker.isAvailable(context)) {
                // A JSON body takes precedence, so parameters are ignored when both are set.
                if (json != null) {
                    var method = method
                    // On the body path any method other than 2 or 4 becomes 3, e.g. the default 1
                    // is sent as 3; the form path keeps the method as set.
                    if (method != 2 && method != 4) {
                        method = 3
                    }
                    response =
                        HttpRequester.instance.requestWithBody(method, url, headers, json)
                } else {
                    response = HttpRequester.instance.requestWithForm(
                        method,
                        url,
                        headers,
                        parameters
                    )
                }
            }
            // The event is posted when there is no handler or the handler returns false.
            if (resultHandler == null || !resultHandler.handle(response)) {
                EventBus.post(
                    RequestResultEvent(
                        response.getCode(),
                        response,
                        url
                    )
                )
            }
            return response
        }
    }
}

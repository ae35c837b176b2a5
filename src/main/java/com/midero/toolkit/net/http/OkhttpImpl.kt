/*
 * Sends blocking HTTP requests through one shared OkHttp client and wraps each outcome in
 * HttpResult. requestJson and requestForm only build the body or query string, then both pass
 * through call. call parses the URL, adds the headers, runs the request on the calling thread and
 * reads the whole body into a string.
 */
package com.midero.toolkit.net.http

import okhttp3.FormBody
import okhttp3.HttpUrl
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import r6.KeyValuePair
import u6.HttpResult
import java.io.IOException
import java.util.concurrent.TimeUnit

/**
 * Synchronous HTTP over OkHttp. Method ints: 1 GET, 2 PUT, 3 POST, 4 DELETE, 5 PATCH.
 * A request that gets no response (bad URL, I/O error) returns HttpResult with code -1.
 */
class OkhttpImpl {
    /**
     * Every request made by this instance shares this client, so each one gets a 15 s connect
     * timeout and a 30 s read timeout.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    /** Sends [body] as JSON. */
    fun requestJson(method: Int, url: String, body: String, headers: HashMap<String, String>): HttpResult {
        val requestBody = RequestBody.create(MediaType.get("application/json; charset=utf-8"), body)
        return call(url, headers) { it.method(verb(method), requestBody) }
    }

    /** GET puts [params] in the query; the other methods send them as a form. */
    fun requestForm(
        method: Int,
        url: String,
        params: List<KeyValuePair<String, String>>,
        headers: HashMap<String, String>
    ): HttpResult {
        val verb = verb(method)
        if (verb == "GET") {
            // The URL is parsed here so each param can be added as an encoded query parameter. An
            // unparseable URL returns the empty result before any request is made.
            val httpUrl = HttpUrl.parse(url) ?: return HttpResult()
            val builder = httpUrl.newBuilder()
            params.forEach { builder.addQueryParameter(it.key, it.value) }
            return call(builder.build().toString(), headers) { it.get() }
        }
        val form = FormBody.Builder()
        params.forEach { form.add(it.key, it.value) }
        return call(url, headers) { it.method(verb, form.build()) }
    }

    /**
     * For example, 3 maps to POST, while 1 and any unlisted value such as 0 or 9 map to GET.
     */
    private fun verb(method: Int): String = when (method) {
        2 -> "PUT"
        3 -> "POST"
        4 -> "DELETE"
        5 -> "PATCH"
        else -> "GET"
    }

    private fun call(
        url: String,
        headers: Map<String, String>,
        setup: (Request.Builder) -> Request.Builder
    ): HttpResult {
        val httpUrl = HttpUrl.parse(url) ?: return HttpResult()
        val builder = Request.Builder().url(httpUrl)
        // header replaces any earlier value with the same name, so each map entry becomes exactly
        // one header.
        headers.forEach { (k, v) -> builder.header(k, v) }
        return try {
            // use closes the response once the body has been read into memory. Only an IOException
            // is turned into the empty result; other exceptions reach the caller.
            client.newCall(setup(builder).build()).execute().use {
                HttpResult(it.code(), it.body()?.string(), it.headers())
            }
        } catch (e: IOException) {
            HttpResult()
        }
    }
}

/*
 * Drives HttpRequester.RequestBuilder against the server that AppTest provides, and checks two
 * things: what reaches that server (method, query or form parameters, JSON body, path, headers)
 * and how NetResultEntity.parse reads the HttpResult that comes back. Around each test the class
 * registers itself on the default EventBus, so each RequestResultEvent that a request posts ends
 * up in events, and the tests then check its count and codes. setUp resets the login before
 * registering, which is why no session header is expected. The last test passes hand-built
 * HttpResult values straight to the parser, with no request.
 */
package com.midero.homeschool.util.net

import com.midero.homeschool.AppTest
import com.google.gson.JsonObject
import com.midero.homeschool.system.AppConfig
import e5.RequestResultEvent
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import r6.KeyValuePair
import server.StandInServer
import u6.HttpResult

@RunWith(RobolectricTestRunner::class)
class HttpRequesterTest : AppTest() {
    /**
     * Filled by onResult. With EventBus's default POSTING mode the subscriber runs on the posting
     * thread, so the list is already filled when execute returns, as the assertions made right
     * after execute expect.
     */
    private val events = ArrayList<RequestResultEvent>()

    @Subscribe
    fun onResult(e: RequestResultEvent) {
        events.add(e)
    }

    @Before
    fun setUp() {
        storedLogin()   // a guest, whatever an earlier test left signed in
        // The default bus is process-wide, so tearDown must unregister. Otherwise old test
        // instances would stay subscribed and keep collecting events from later tests.
        EventBus.getDefault().register(this)
    }

    @After
    fun tearDown() {
        EventBus.getDefault().unregister(this)
    }

    /**
     * Each call builds a new builder bound to the application context, so no request settings
     * carry over between calls.
     */
    private fun request(url: String) = HttpRequester.RequestBuilder(app, url)

    private fun phone(p: String) = listOf(KeyValuePair("phone", p))

    @Test
    fun getSendsHeadersAndQueryAndParsesSuccess() {
        // There is no setMethod call and only key-value parameters, so the request goes out as GET
        // with phone in the query string.
        val result = request(AppConfig.getPhoneCheckUrl()).setService("usercenter").setParameters(phone("13800000001")).execute()
        val sent = server.lastRequest!!
        assertEquals("GET", sent.method)
        assertEquals("13800000001", sent.params["phone"])
        assertEquals("usercenter", sent.headers["X-Yqj-Service"])
        assertEquals("dyctb", sent.headers["X-WitWork-Product"])
        assertEquals("official", sent.headers["YQJ-APP-BUSINESS-AGENT"])
        // setUp stored no user session, so this header is left off entirely.
        assertNull(sent.headers["YQJ-APP-USER-SESSION-ID"])
        val entity = NetResultEntity.parse(result)
        assertTrue(entity.isSuccess)
        assertFalse((entity.getData() as JsonObject).get("registered").asBoolean)
        // Exactly one event is posted per request, and it carries the HTTP status.
        assertEquals(200, events.single().code)
    }

    @Test
    fun jsonBodyIsPostUnlessPutOrDelete() {
        val body = "{\"phone\":\"13800000001\",\"type\":\"login\"}"
        // With a JSON body and no explicit method, the builder sends POST with a JSON content
        // body.
        assertTrue(NetResultEntity.parse(request(AppConfig.getVerifyCodeUrl()).setJsonBody(body).execute()).isSuccess)
        assertEquals("POST", server.lastRequest!!.method)
        assertTrue(server.lastRequest!!.json)
        // setMethod(2) is kept even though a JSON body is set, so the server sees PUT instead of
        // the POST default.
        request(AppConfig.requestUserData()).setMethod(2).setJsonBody("{\"pwd\":\"\"}").execute()
        assertEquals("PUT", server.lastRequest!!.method)
    }

    @Test
    fun formParamsWithPathParamsAndErrorAnswer() {
        // setMethod(3) with plain key-value parameters sends them form-encoded rather than as
        // JSON, as the json flag below shows.
        val result = request(AppConfig.getPwdLoginUrl()).setMethod(3)
            .setParameters(listOf(KeyValuePair("phone", "13800000001"), KeyValuePair("pwd", "x"))).execute()
        assertFalse(server.lastRequest!!.json)
        assertEquals("x", server.lastRequest!!.params["pwd"])
        val entity = NetResultEntity.parse(result)
        // The answer body carries code 1001 and a message, so parse reports failure and exposes
        // both the code and the message as errorMessage.
        assertFalse(entity.isSuccess)
        assertEquals(1001, entity.getCode())
        assertEquals("手机号或密码错误", entity.errorMessage)
        assertTrue(entity.hasError())

        // setPathParams fills the id placeholder of the playlist URL, giving
        // /api/media/product/7/playlist. The server answers 404, and that status shows in the
        // event even though execute's return value is ignored.
        request(AppConfig.playListUrl()).setPathParams(listOf(KeyValuePair("id", "7"))).execute()
        assertEquals("/api/media/product/7/playlist", server.lastRequest!!.path)
        // last() is used because the login request earlier in this test already posted an event.
        assertEquals(404, events.last().code)
        assertTrue(events.last().url.endsWith("/product/7/playlist"))
    }

    @Test
    fun handlerReturningTrueStopsTheEvent() {
        var handled: HttpResult? = null
        // A ResultHandler that returns true consumes the result, so no RequestResultEvent is
        // posted, as the empty events list below confirms.
        request(AppConfig.getVipStatusUrl()).execute(object : HttpRequester.ResultHandler() {
            override fun handle(response: HttpResult): Boolean {
                handled = response
                return true
            }
        })
        // Without a stored session, the VIP status endpoint answers 401, and the handler sees that
        // code.
        assertEquals(401, handled!!.getCode())
        assertTrue(events.isEmpty())
    }

    @Test
    fun failedRequestPostsEventAndParsesAsFailure() {
        // Starting a second server and stopping it at once leaves a base URL where nothing
        // listens, so the connection itself fails.
        val dead = StandInServer.start()
        dead.stop()
        val result = request(dead.baseUrl + "/api/user/phone/check").setParameters(phone("13800000001")).execute()
        // A failed connection is reported as code -1, both in the returned HttpResult and in the
        // posted event.
        assertEquals(-1, result.getCode())
        assertEquals(-1, events.single().code)
        val entity = NetResultEntity.parse(result)
        assertFalse(entity.isSuccess)
        // parse turns that failure into code Int.MIN_VALUE and an empty dataAsString, not an
        // exception.
        assertEquals(Int.MIN_VALUE, entity.getCode())
        assertEquals("", entity.dataAsString)
    }

    @Test
    fun dataAsStringKeepsPrimitivesAndSerializesObjects() {
        // A JSON string in data comes back as its raw value, without quotes.
        assertEquals("abc", NetResultEntity.parse(HttpResult(200, "{\"code\":0,\"data\":\"abc\"}")).dataAsString)
        // A JSON object in data is serialized back to compact JSON text.
        assertEquals("{\"a\":1}", NetResultEntity.parse(HttpResult(200, "{\"code\":0,\"data\":{\"a\":1}}")).dataAsString)
        // With no error field, errorMessage is taken from message.
        assertEquals("m", NetResultEntity.parse(HttpResult(200, "{\"code\":5,\"message\":\"m\"}")).errorMessage)
        // An explicit null error field is handled like a missing one: errorMessage still falls
        // back to message, and hasError is true.
        val nullError = NetResultEntity.parse(HttpResult(200, "{\"code\":5,\"error\":null,\"message\":\"m\"}"))
        assertEquals("m", nullError.errorMessage)
        assertTrue(nullError.hasError())
        // A body that is not JSON parses to a failed entity rather than throwing.
        assertFalse(NetResultEntity.parse(HttpResult(200, "not json")).isSuccess)
    }
}

package server

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.midero.toolkit.net.http.OkhttpImpl
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class StandInServerTest {
    private val server = StandInServer.start()
    private val http = OkhttpImpl()
    private var session = ""

    @After
    fun tearDown() = server.stop()

    /** Sends [body] as JSON with [method] (2 PUT, 3 POST, 4 DELETE) and returns the envelope. */
    private fun call(method: Int, path: String, body: String = "{}"): JsonObject {
        val headers = hashMapOf("YQJ-APP-USER-SESSION-ID" to session)
        return JsonParser.parseString(http.e(method, server.baseUrl + path, body, headers).body).asJsonObject
    }

    private fun get(path: String) = JsonParser.parseString(
        http.f(1, server.baseUrl + path, emptyList(), hashMapOf("YQJ-APP-USER-SESSION-ID" to session)).body).asJsonObject

    private fun code(phone: String, type: String): String {
        call(3, "/api/user/verify-code", "{\"phone\":\"$phone\",\"type\":\"$type\"}")
        return server.verifyCode(phone, type)!!
    }

    private fun login(answer: JsonObject): JsonObject {
        assertEquals(0, answer["code"].asInt)
        session = answer["data"].asJsonObject["session"].asString
        return answer["data"].asJsonObject["user"].asJsonObject
    }

    @Test
    fun registerLoginAndResetPassword() {
        val p = "13800000001"
        login(call(3, "/api/user/register", "{\"phone\":\"$p\",\"code\":\"${code(p, "register")}\",\"pwd\":\"a1\"}"))
        assertTrue(get("/api/user/phone/check?phone=$p")["data"].asJsonObject["hasPwd"].asBoolean)
        assertEquals(1004, call(3, "/api/user/register", "{\"phone\":\"$p\",\"code\":\"1\"}")["code"].asInt)
        assertEquals(1001, call(3, "/api/user/login/pwd", "{\"phone\":\"$p\",\"pwd\":\"bad\"}")["code"].asInt)
        assertEquals(1003, call(3, "/api/user/pwd/reset", "{\"phone\":\"$p\",\"pwd\":\"b2\",\"code\":\"0\"}")["code"].asInt)
        login(call(3, "/api/user/pwd/reset", "{\"phone\":\"$p\",\"pwd\":\"b2\",\"code\":\"${code(p, "password")}\"}"))
        assertEquals(p, login(call(3, "/api/user/login/pwd", "{\"phone\":\"$p\",\"pwd\":\"b2\"}"))["phone"].asString)
    }

    @Test
    fun profilePhoneAndWeChatOfTheSessionUser() {
        login(call(3, "/api/user/login/code", "{\"phone\":\"13800000002\",\"code\":\"${code("13800000002", "login")}\"}"))
        call(2, "/api/user/info", "{\"fullname\":\"小明\",\"grade\":5}")
        assertEquals("小明", get("/api/user/info")["data"].asJsonObject["name"].asString)
        val user = login(call(2, "/api/user/phone/bind", "{\"phone\":\"13900000000\",\"code\":\"${code("13900000000", "phone")}\"}"))
        assertEquals(5, user["grade"].asInt)
        assertEquals("wx_t", call(2, "/api/user/wechat", "{\"tempCode\":\"t\"}")["data"].asJsonObject["user"].asJsonObject["wxUnionid"].asString)
        assertEquals("13900000000", login(call(3, "/api/user/login/wechat", "{\"tempCode\":\"t\"}"))["phone"].asString)
        assertEquals(0, call(4, "/api/user/wechat")["code"].asInt)
        assertFalse(get("/api/user/info")["data"].asJsonObject.has("wxUnionid"))
        session = "gone"
        assertEquals(401, get("/api/user/info")["code"].asInt)
    }

    @Test
    fun vipIsNotPaidUntilSetAndParentLockClearsByCode() {
        val p = "13800000003"
        login(call(3, "/api/user/login/code", "{\"phone\":\"$p\",\"code\":\"${code(p, "login")}\"}"))
        val vip = { get("/api/vip/status?grade=3")["data"].asJsonObject["superVip"].asJsonObject["isVip"].asBoolean }
        assertFalse(vip())
        server.setVip(p, true)
        assertTrue(vip())
        assertFalse(call(2, "/api/user/data", "{\"pwd\":\"12\"}")["data"].asJsonObject["success"].asBoolean)
        call(2, "/api/user/data", "{\"pwd\":\"1234\"}")
        assertEquals("1234", get("/api/user/data")["data"].asJsonObject["pwd"].asString)
        assertFalse(call(2, "/api/user/verify", "{\"code\":\"0\"}")["data"].asJsonObject["success"].asBoolean)
        assertTrue(call(2, "/api/user/verify", "{\"code\":\"${code(p, "parent-lock")}\"}")["data"].asJsonObject["success"].asBoolean)
        assertEquals("", get("/api/user/data")["data"].asJsonObject["pwd"].asString)
    }
}

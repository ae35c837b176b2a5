// Stands in for the app's backend (user centre, VIP status, parent lock, the web pages), which can't
// be had: a small working HTTP server on the JDK's com.sun.net.httpserver, state in memory.
// Verification codes are not sent by SMS: they are printed and readable through verifyCode().
package server

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.midero.homeschool.system.AppConfig
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.SecureRandom
import java.util.TreeMap
import java.util.UUID

class StandInServer private constructor(private val http: HttpServer) {
    /** One received request, as the handlers saw it (header names in any case). */
    class Received(val method: String, val path: String, val headers: Map<String, String>, val params: Map<String, String>, val json: Boolean)

    /**
     * The requests of one area of the app: [route] answers the calls it knows ("METHOD /path") with the
     * `data` of the reply (a JsonElement), or with the HTML of a page for "GET /page/...", and null for others.
     */
    interface Area {
        fun route(s: StandInServer, ex: HttpExchange, call: String, p: Map<String, String>): Any?
    }

    internal class User(var phone: String, var pwd: String?) {
        val userId = UUID.randomUUID().toString()
        val numId = nextNumId++
        var name = "用户" + numId
        var portrait = ""
        var grade = 0
        var wxUnionid: String? = null
        var lockPwd = ""
        var vip = false
    }

    internal class Fail(val code: Int, message: String, val status: Int = 200) : Exception(message)

    private val gson = Gson()
    private val random = SecureRandom()
    private val users = ArrayList<User>()
    private val sessions = HashMap<String, User>()        // session id and jwt -> user
    private val codes = HashMap<String, String>()         // "phone/type" -> code

    /** Value of the X-Yqj-Channel header on phone-check answers; none when empty. */
    @Volatile
    var channel = ""

    /** The last request received (tests read it). */
    @Volatile
    var lastRequest: Received? = null
        private set

    /** Every request received, in the order they arrived (tests look for theirs among them). */
    val requests: MutableList<Received> = java.util.concurrent.CopyOnWriteArrayList()

    /** The areas whose requests this server answers besides the user centre's (tests fill their state). */
    val areas = listOf<Area>(BooksArea(), MediaArea(), ReadingArea(), AccountArea(), WebArea())

    inline fun <reified T : Area> area(): T = areas.filterIsInstance<T>().first()

    val baseUrl: String get() = "http://${http.address.address.hostAddress}:${http.address.port}"

    init {
        http.createContext("/") { ex -> synchronized(this) { handle(ex) } }
        http.start()
    }

    fun stop() = http.stop(0)

    /** The code last sent to [phone] for [type] (login, register, password, phone, parent-lock), if unused. */
    @Synchronized
    fun verifyCode(phone: String, type: String): String? = codes["$phone/$type"]

    /** Marks the user of [phone] as VIP (paid) or not. */
    @Synchronized
    fun setVip(phone: String, paid: Boolean) {
        user(phone).vip = paid
    }

    /** An account for [phone] (with password [pwd], if any), as if registered earlier. */
    @Synchronized
    fun addUser(phone: String, pwd: String? = null) {
        user(phone).pwd = pwd
    }

    /** Ends every session of the user of [phone], as when they expire: its requests get 401. */
    @Synchronized
    fun expireSessions(phone: String) {
        sessions.values.removeAll { it.phone == phone }
    }

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path
        try {
            val params = HashMap<String, String>()
            parseForm(ex.requestURI.rawQuery, params)
            val body = ex.requestBody.readBytes().toString(Charsets.UTF_8)
            val json = ex.requestHeaders.getFirst("Content-Type")?.contains("json") == true
            if (!json) parseForm(body, params)
            else JsonParser.parseString(body).takeIf { it.isJsonObject }?.asJsonObject?.entrySet()?.forEach { (k, v) ->
                if (v.isJsonPrimitive) params[k] = v.asString
            }
            val headers = TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER)
            ex.requestHeaders.forEach { (k, v) -> headers[k] = v.first() }
            lastRequest = Received(ex.requestMethod, path, headers, params, json).also { requests.add(it) }
            val call = ex.requestMethod + " " + path
            val answer = areas.asSequence().mapNotNull { it.route(this, ex, call, params) }.firstOrNull()
            if (answer is ByteArray) {
                ex.sendResponseHeaders(200, answer.size.toLong())
                ex.responseBody.use { it.write(answer) }
                return
            }
            if (answer is String || path.startsWith("/page/")) {
                val name = path.removePrefix("/page/")
                send(ex, 200, "text/html; charset=utf-8", answer as? String ?: "<html><head><title>$name</title></head><body><h1>$name</h1></body></html>")
                return
            }
            val data = answer as? JsonElement ?: route(ex, call, params)
            reply(ex, 200, JsonObject().apply { addProperty("code", 0); add("data", data) })
        } catch (f: Fail) {
            reply(ex, f.status, JsonObject().apply { addProperty("code", f.code); addProperty("error", f.message) })
        } catch (e: RuntimeException) {
            reply(ex, 400, JsonObject().apply { addProperty("code", 400); addProperty("error", e.toString()) })
        }
    }

    private fun route(ex: HttpExchange, call: String, p: Map<String, String>): JsonElement = when (call) {
        "GET /api/user/phone/check" -> byPhone(need(p, "phone")).let { u ->
            if (channel.isNotEmpty()) ex.responseHeaders.add("X-Yqj-Channel", channel)
            JsonObject().apply { addProperty("registered", u != null); addProperty("hasPwd", !u?.pwd.isNullOrEmpty()) }
        }
        "POST /api/user/verify-code" -> {
            val phone = need(p, "phone")
            val type = need(p, "type")
            if (!phone.matches(Regex("1\\d{10}"))) throw Fail(1002, "手机号格式不正确")
            if (type !in listOf("login", "register", "password", "phone", "parent-lock")) throw Fail(400, "type 无效")
            val code = (1000 + random.nextInt(9000)).toString()
            codes["$phone/$type"] = code
            println("stand-in server: verify code $code for $phone ($type)")
            JsonNull.INSTANCE
        }
        "POST /api/user/login/code" -> need(p, "phone").let { phone ->
            checkCode(phone, "login", p)
            login(user(phone))
        }
        "POST /api/user/login/pwd" -> {
            val u = byPhone(need(p, "phone"))
            if (u == null || u.pwd.isNullOrEmpty() || u.pwd != need(p, "pwd")) throw Fail(1001, "手机号或密码错误")
            login(u)
        }
        "POST /api/user/register" -> need(p, "phone").let { phone ->
            if (byPhone(phone) != null) throw Fail(1004, "该手机号已注册")
            checkCode(phone, "register", p)
            login(User(phone, p["pwd"]).also { users.add(it) })
        }
        "POST /api/user/pwd/reset" -> need(p, "phone").let { phone ->
            val u = byPhone(phone) ?: throw Fail(1005, "该手机号未注册")
            val pwd = need(p, "pwd")
            checkCode(phone, "password", p)
            u.pwd = pwd
            login(u)
        }
        "GET /api/user/info" -> userJson(auth(ex))
        "PUT /api/user/info" -> auth(ex).let { u ->
            p["fullname"]?.let { u.name = it }
            p["portrait"]?.let { u.portrait = it }
            p["grade"]?.let { u.grade = it.toIntOrNull() ?: throw Fail(400, "grade 无效") }
            userJson(u)
        }
        "PUT /api/user/phone/bind" -> auth(ex).let { u ->
            val phone = need(p, "phone")
            if (byPhone(phone).let { it != null && it !== u }) throw Fail(1006, "该手机号已绑定其他账号")
            checkCode(phone, "phone", p)
            u.phone = phone
            login(u)
        }
        "PUT /api/user/wechat" -> auth(ex).let { u ->
            val unionId = "wx_" + need(p, "tempCode")
            if (users.any { it !== u && it.wxUnionid == unionId }) throw Fail(601, "该微信已绑定其他账号")
            u.wxUnionid = unionId
            JsonObject().apply { add("user", userJson(u)) }
        }
        "POST /api/user/login/wechat" -> ("wx_" + need(p, "tempCode")).let { unionId ->
            login(users.find { it.wxUnionid == unionId } ?: User("", null).also { it.wxUnionid = unionId; users.add(it) })
        }
        "DELETE /api/user/wechat" -> {
            auth(ex).wxUnionid = null
            JsonNull.INSTANCE
        }
        "GET /api/user/data" -> JsonObject().apply { addProperty("pwd", auth(ex).lockPwd) }
        "PUT /api/user/data" -> auth(ex).let { u ->
            val pwd = need(p, "pwd")
            val ok = pwd.isEmpty() || pwd.matches(Regex("\\d{4}"))
            if (ok) u.lockPwd = pwd
            JsonObject().apply { addProperty("success", ok) }
        }
        "PUT /api/user/verify" -> auth(ex).let { u ->
            val ok = codes["${u.phone}/parent-lock"].let { it != null && it == p["code"] }
            if (ok) {
                codes.remove("${u.phone}/parent-lock")
                u.lockPwd = ""
            }
            JsonObject().apply { addProperty("success", ok) }
        }
        "GET /api/vip/status" -> auth(ex).let { u ->
            val vip = JsonObject().apply {
                addProperty("fullVip", u.vip); addProperty("expVip", false)
                addProperty("valid", u.vip); addProperty("isVip", u.vip)
            }
            JsonObject().apply { add("superVip", vip) }
        }
        else -> throw Fail(404, "not found: $call", 404)
    }

    internal fun need(p: Map<String, String>, key: String) = p[key] ?: throw Fail(400, "缺少参数 $key")

    private fun checkCode(phone: String, type: String, p: Map<String, String>) {
        if (codes["$phone/$type"] != need(p, "code")) throw Fail(1003, "验证码错误")
        codes.remove("$phone/$type")
    }

    internal fun byPhone(phone: String) = if (phone.isEmpty()) null else users.find { it.phone == phone }

    internal fun user(phone: String) = byPhone(phone) ?: User(phone, null).also { users.add(it) }

    internal fun auth(ex: HttpExchange): User {
        val h = ex.requestHeaders
        return sessions[h.getFirst("YQJ-APP-USER-SESSION-ID") ?: ""] ?: sessions[h.getFirst("Authorization") ?: ""]
            ?: throw Fail(401, "登录已过期", 401)
    }

    /** A new session and JWT for [u]: data = {user, session, jwt}. */
    private fun login(u: User): JsonObject {
        val session = UUID.randomUUID().toString()
        val jwt = "jwt." + UUID.randomUUID()
        sessions[session] = u
        sessions[jwt] = u
        return JsonObject().apply { add("user", userJson(u)); addProperty("session", session); addProperty("jwt", jwt) }
    }

    private fun userJson(u: User) = JsonObject().apply {
        addProperty("userId", u.userId); addProperty("name", u.name); addProperty("portrait", u.portrait)
        addProperty("grade", u.grade); addProperty("phone", u.phone); addProperty("wxUnionid", u.wxUnionid)
        addProperty("qqUnionid", null as String?); addProperty("numId", u.numId)
    }

    private fun parseForm(s: String?, into: MutableMap<String, String>) {
        s?.split('&')?.filter { it.isNotEmpty() }?.forEach {
            val kv = it.split('=', limit = 2)
            into[URLDecoder.decode(kv[0], "UTF-8")] = URLDecoder.decode(kv.getOrElse(1) { "" }, "UTF-8")
        }
    }

    private fun reply(ex: HttpExchange, status: Int, body: JsonObject) =
        send(ex, status, "application/json; charset=utf-8", gson.toJson(body))

    private fun send(ex: HttpExchange, status: Int, type: String, text: String) {
        val bytes = text.toByteArray(Charsets.UTF_8)
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    companion object {
        private var nextNumId = 100001

        /** Starts a server on [port] of the loopback address (0 = a free port). */
        @JvmStatic
        @JvmOverloads
        fun start(port: Int = 0): StandInServer =
            StandInServer(HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0))

        /** Starts a server on a free port and points AppConfig at it. */
        @JvmStatic
        fun startForApp(): StandInServer = start().also { AppConfig.host = it.baseUrl }

        /** `main [port]`: runs the server and prints its base URL (the app's -Dhomeschool.server value). */
        @JvmStatic
        fun main(args: Array<String>) {
            val s = start(args.firstOrNull()?.toInt() ?: 0)
            println(s.baseUrl)
        }
    }
}

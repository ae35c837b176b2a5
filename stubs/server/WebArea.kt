// Stand-in backend for the web-page and image area (part of StandInServer): the FAQ labels and the feedback
// sent for them, the wrong topics saved from a photo, the EAN-13 and QR code lookups, the bridge test page,
// the FAQ help page, and the developers' test machine (the H5 test page and zips).
// State in memory, filled by a test's own calls; an unknown code finds nothing.
package server

import com.google.gson.JsonArray
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import java.io.ByteArrayOutputStream
import java.util.UUID
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

class WebArea : StandInServer.Area {
    /** FAQ labels by input type (3 = micro-lesson video): {id, name, inputText|inputImage|inputContact, inputAnnotation}. */
    val labels = HashMap<Int, MutableList<JsonObject>>()
    /** Feedback received, each as the request's fields. */
    val feedbacks = ArrayList<Map<String, String>>()
    /** Wrong topics saved, each as the request's fields plus its user's phone. */
    val wrongTopics = ArrayList<Map<String, String>>()
    /** EAN-13 code -> (current materials, earlier materials), each material {id, categoryType, basicInfo{title}}. */
    val eanProducts = HashMap<String, Pair<MutableList<JsonObject>, MutableList<JsonObject>>>()
    /** QR code -> what it resolves to: {url} or {productId, categoryType}. */
    val qrCodes = HashMap<String, JsonObject>()
    /** The developers' test machine (AppConfig.labHost = <server>/lab): zip name -> its entries (path -> text), zipped when asked. */
    val labZips = HashMap<String, Map<String, String>>()

    @Synchronized
    fun addLabel(inputType: Int, name: String, text: Boolean, image: Boolean, contact: Boolean, helpUrl: String? = null): String {
        val id = UUID.randomUUID().toString()
        fun input(required: Boolean, hint: String) = JsonObject().apply {
            addProperty("exists", true); addProperty("require", required); addProperty("text", hint)
        }
        labels.getOrPut(inputType) { ArrayList() }.add(JsonObject().apply {
            addProperty("id", id); addProperty("name", name)
            add("inputText", input(text, "请描述问题")); add("inputImage", input(image, "上传截图"))
            add("inputContact", input(contact, "手机号或QQ"))
            add("inputAnnotation", JsonObject().apply {
                addProperty("exists", helpUrl != null); addProperty("text", "如何描述问题？"); addProperty("url", helpUrl)
            })
        })
        return id
    }

    @Synchronized
    fun addEanProduct(code: String, id: String, title: String, categoryType: Int, current: Boolean) {
        val lists = eanProducts.getOrPut(code) { ArrayList<JsonObject>() to ArrayList() }
        (if (current) lists.first else lists.second).add(JsonObject().apply {
            addProperty("id", id); addProperty("categoryType", categoryType)
            add("basicInfo", JsonObject().apply { addProperty("title", title) })
        })
    }

    override fun route(s: StandInServer, ex: HttpExchange, call: String, p: Map<String, String>): Any? = synchronized(this) {
        when (call) {
            "GET /api/feedback/faq/labels" -> JsonObject().apply {
                val type = s.need(p, "inputType").toIntOrNull() ?: throw StandInServer.Fail(400, "inputType 无效")
                add("labels", JsonArray().apply { labels[type]?.forEach { add(it) } })
            }
            "POST /api/feedback/faq" -> {
                s.need(p, "label_id").let { id ->
                    if (labels.values.flatten().none { it["id"].asString == id }) throw StandInServer.Fail(404, "标签不存在")
                }
                feedbacks.add(HashMap(p))
                JsonNull.INSTANCE
            }
            "POST /api/discovery/wrong-topic" -> {
                val u = s.auth(ex)
                for (k in listOf("subject", "grade", "imageUrl")) if (s.need(p, k).isEmpty()) throw StandInServer.Fail(400, "缺少参数 $k")
                wrongTopics.add(HashMap(p).apply { put("phone", u.phone) })
                JsonObject().apply { addProperty("id", wrongTopics.size) }
            }
            "GET /api/discovery/ean-bar" -> JsonObject().apply {
                val lists = eanProducts[s.need(p, "code")]
                add("currentProducts", JsonArray().apply { lists?.first?.forEach { add(it) } })
                add("previousProducts", JsonArray().apply { lists?.second?.forEach { add(it) } })
            }
            "GET /api/discovery/qrcode" -> qrCodes[s.need(p, "code")] ?: JsonObject()
            "GET /page/bridge-test", "GET /lab" -> BRIDGE_PAGE
            "GET /page/faq-help" -> "<html><head><title>帮助</title></head><body><h1>如何描述问题</h1></body></html>"
            else -> if (call.startsWith("GET /lab/")) labZip(ex, call.substringAfterLast('/')) else null
        }
    }

    private fun labZip(ex: HttpExchange, name: String): ByteArray {
        val entries = labZips[name] ?: throw StandInServer.Fail(404, "没有 $name", 404)
        val bytes = ByteArrayOutputStream()
        ZipOutputStream(bytes).use { zip ->
            entries.forEach { (path, text) -> zip.putNextEntry(ZipEntry(path)); zip.write(text.toByteArray()); zip.closeEntry() }
        }
        ex.responseHeaders.add("Content-Disposition", "attachment; filename=\"$name\"")
        return bytes.toByteArray()
    }


    companion object {
        /** Calls each bridge code the app handles and lists the app's messages as they arrive. */
        val BRIDGE_PAGE = """<html><head><meta charset="utf-8"><title>Bridge test</title></head><body>
<div id="log"></div>
<script>
function log(t) { var d = document.createElement('div'); d.textContent = t; document.getElementById('log').appendChild(d); }
window.onAppMessage = function (code, data) { log('app -> page ' + code + ' ' + data); };
function title(info) { AppBridge.setTitleInfo(JSON.stringify(info)); }
function send(code, data) { log('page -> app ' + code + ' ' + AppBridge.passDataToApp(code, data ? JSON.stringify(data) : '')); }
</script>
<button onclick="title({title: 'Bridge test', labelName: 'label'})">title and label</button>
<button onclick="title({title: 'Bridge test', backRefresh: true})">back refresh</button>
<button onclick="title({title: 'Bridge test', forceInvisibleTitleBar: true})">hide title bar</button>
<button onclick="title({title: 'Bridge test', interceptBack: true})">intercept back (12)</button>
<button onclick="AppBridge.setOnResumeRefreshH5(true)">refresh on resume (7)</button>
<button onclick="send(46, {miniBar: true, url: ['/page/a.mp3', '/page/b.mp3'], title: 'mini player'})">mini player (46)</button>
<button onclick="send(48)">stop mini player (48)</button>
<button onclick="send(64)">finish load more (64)</button>
<button onclick="send(74, {color: '#FF3388FF'})">head bar colour (74)</button>
</body></html>"""
    }
}

// Stand-in backend for reading aloud and reciting (part of StandInServer): the texts of a content, marking one read,
// recommended readings, recite texts, the saved results and the study-complete report, and the reading pages.
// State in memory, filled by a test's own calls (addReadText, addRecommendation, addReciteText).
package server

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import java.util.UUID

class ReadingArea : StandInServer.Area {
    private val readTexts = LinkedHashMap<String, MutableList<JsonObject>>()   // "listId/contentId" -> texts
    private val reciteTexts = LinkedHashMap<String, MutableList<JsonObject>>()
    private val recommendations = HashMap<String, MutableList<JsonObject>>()  // textId -> readings
    private val batchStart = HashMap<String, Int>()

    /** Reading results and recite results saved, in order (the request's fields, plus historyId). */
    val readResults = ArrayList<Map<String, String>>()
    val reciteResults = ArrayList<Map<String, String>>()
    /** Contents reported as studied to the end. */
    val completedContents = ArrayList<String>()

    @Synchronized
    fun addReadText(listId: String, contentId: String, title: String, lines: List<String>, audioUrl: String, reading: Boolean = true): String {
        val id = UUID.randomUUID().toString()
        readTexts.getOrPut("$listId/$contentId") { ArrayList() }.add(JsonObject().apply {
            addProperty("id", id); addProperty("title", title); addProperty("isReading", reading)
            add("media", JsonObject().apply { addProperty("url", audioUrl) })
            add("reading", array(lines)); add("pinyin", page(title, "", lines)); addProperty("studied", false)
        })
        return id
    }

    @Synchronized
    fun addRecommendation(textId: String, name: String, score: Int, audioUrl: String) {
        recommendations.getOrPut(textId) { ArrayList() }.add(JsonObject().apply {
            addProperty("id", UUID.randomUUID().toString()); addProperty("name", name)
            addProperty("score", score); addProperty("audioUrl", audioUrl)
        })
    }

    /** A text to recite, [byPart] when the user picks its paragraphs. */
    @Synchronized
    fun addReciteText(listId: String, contentId: String, title: String, author: String, paragraphs: List<String>, byPart: Boolean): String {
        val id = UUID.randomUUID().toString()
        reciteTexts.getOrPut("$listId/$contentId") { ArrayList() }.add(JsonObject().apply {
            addProperty("id", id); addProperty("title", title); addProperty("author", author)
            add("contents", array(paragraphs)); add("reading", array(paragraphs))
            add("evaluate", JsonObject().apply { add("paragraph", JsonArray()) })
            add("pinyin", page(title, author, paragraphs)); addProperty("recite", if (byPart) "part" else "full")
            addProperty("recited", false)
        })
        return id
    }

    @Synchronized
    fun isStudied(textId: String) = readTexts.values.flatten().any { it["id"].asString == textId && it["studied"].asBoolean }

    @Synchronized
    override fun route(s: StandInServer, ex: HttpExchange, call: String, p: Map<String, String>): Any? {
        val parts = call.split(' ', '/')  // METHOD, "", api, area, ...
        if (call.startsWith("GET /page/")) return pageHtml(call.removePrefix("GET /page/"))
        if (parts.size < 5 || parts[2] != "api") return null
        val key = parts.drop(4).take(2).joinToString("/")
        return when {
            call.startsWith("GET /api/reading/recommend/") -> {
                val all = recommendations[parts[5]] ?: return JsonArray()
                val start = batchStart[parts[5]] ?: 0
                batchStart[parts[5]] = (start + BATCH) % all.size.coerceAtLeast(1)
                JsonArray().apply { (0 until minOf(BATCH, all.size)).forEach { add(all[(start + it) % all.size]) } }
            }
            parts[3] == "reading" && parts.size == 6 && parts[0] == "GET" -> JsonArray().apply { readTexts[key]?.forEach { add(it) } }
            parts[3] == "reading" && parts.size == 6 && parts[0] == "POST" -> {
                val text = readTexts[key]?.find { it["id"].asString == p["textId"] } ?: throw StandInServer.Fail(404, "课文不存在")
                text.addProperty("studied", true)
                JsonNull.INSTANCE
            }
            parts[3] == "reading" && parts.getOrNull(6) == "result" && parts[0] == "POST" -> saved(readResults, p)
            parts[3] == "recite" && parts.size == 6 && parts[0] == "GET" -> JsonArray().apply { reciteTexts[key]?.forEach { add(it) } }
            parts[3] == "recite" && parts.getOrNull(6) == "result" && parts[0] == "POST" -> {
                val text = reciteTexts[key]?.find { it["id"].asString == p["textId"] } ?: throw StandInServer.Fail(404, "课文不存在")
                text.addProperty("recited", true)
                saved(reciteResults, p)
            }
            call.startsWith("POST /api/study/content/") && call.endsWith("/complete") -> {
                completedContents.add(parts[5])
                JsonNull.INSTANCE
            }
            else -> null
        }
    }

    private fun saved(into: MutableList<Map<String, String>>, p: Map<String, String>): JsonElement {
        val historyId = UUID.randomUUID().toString()
        into.add(p + ("historyId" to historyId))
        return JsonObject().apply { addProperty("historyId", historyId); addProperty("recordId", (into.size).toString()) }
    }

    private fun array(items: List<String>) = JsonArray().apply { items.forEach { add(it) } }

    /** What a reading page shows: the title, author and lines of the text. */
    private fun page(title: String, author: String, lines: List<String>) = JsonObject().apply {
        addProperty("title", title); addProperty("author", author); add("lines", array(lines))
    }

    /**
     * The reading pages: each asks the app for its text (code 44, or 45 on the result pages), shows what the app sends
     * (code 10/11), and reports its title. The recite page's hint button shows or hides the guide (code 80).
     */
    private fun pageHtml(name: String): String? {
        val ask = when (name) {
            "sample-read", "read", "recite" -> 44
            "read-result", "recite-result" -> 45
            else -> return null
        }
        val hint = if (name == "recite") "<button onclick=\"shown=!shown;AppBridge.passDataToApp(80,JSON.stringify({show:shown}))\">提示</button>" else ""
        return """<html><head><meta charset="utf-8"><title>$name</title></head><body>$hint<h2 id="title"></h2><div id="text"></div>
<script>var shown=false;
window.onAppMessage=function(code,data){if(code!=10&&code!=11)return;var d=JSON.parse(data);
document.getElementById('title').textContent=d.title;var lines=d.lines,parts=d.paragraph;
document.getElementById('text').innerHTML=lines.filter(function(l,i){return !parts||!parts.length||parts.indexOf(i)>=0})
.map(function(l){return '<p>'+l+'</p>'}).join('')+(d.answer?'<p>得分 '+d.answer.score+'</p>':'');};
AppBridge.setTitleInfo(JSON.stringify({title:document.title}));AppBridge.passDataToApp($ask);</script></body></html>"""
    }

    companion object {
        /** Recommended readings per batch (换一批 shows the next). */
        const val BATCH = 3
    }
}

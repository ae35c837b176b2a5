// Stands in for the backend's product and study requests (part of the stand-in server): product search
// and hot words, past products, purchases, favourites, recently used and viewed products, textbooks,
// new-word counts, the math pre-study and the Chinese-character catalogs (the study-complete report is ReadingArea's). State in memory; what the app
// only reads (the shelf, purchases, favourites, views, study data) is filled by a test's own calls.
package server

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import com.sun.net.httpserver.HttpExchange

class BooksArea : StandInServer.Area {
    /** A product on the shelf; [overdue] ones are the past editions ("往期"). */
    class Product(val id: String, val title: String, val categoryId: String, val categoryName: String,
                  val categoryType: Int = 1, var online: Int = 2, val overdue: Boolean = false)

    class Purchase(val productId: String, val salesPackType: String?, val contentType: String, val thirdparty: Boolean = false)

    val products = ArrayList<Product>()
    val hotWords = ArrayList<String>()
    /** subject name -> textbooks ({id, name, edition}). */
    val textbooks = HashMap<String, JsonArray>()
    /** The new-word preview counts of a content: read/write count and time (s); studied flags come from the reports. */
    val newWords = HashMap<String, IntArray>()
    /** contentId -> MathPreStudyBean JSON. */
    val preStudies = HashMap<String, JsonObject>()
    /** The Chinese-character filter options ({grade: {volume: ccId}}) and each book's catalog ({info, catalogs}). */
    val ccOptions = JsonObject()
    val ccCatalogs = HashMap<String, JsonObject>()
    /** Phones whose account has no VIP offer at all (the VIP answer holds no superVip). */
    val noVipOffer = HashSet<String>()

    private val bought = HashMap<String, MutableList<Purchase>>()
    private val used = HashMap<String, MutableList<Purchase>>()
    private val collected = HashMap<String, MutableList<String>>()
    private val viewed = HashMap<String, MutableList<String>>()
    /** "phone/contentId/type" of the new-word studies done (type 1 read, 2 write). */
    val studied = HashSet<String>()
    private val gson = Gson()

    @Synchronized fun buy(phone: String, p: Purchase) { bought.getOrPut(phone) { ArrayList() }.add(p) }
    @Synchronized fun collect(phone: String, productId: String) { collected.getOrPut(phone) { ArrayList() }.add(productId) }
    @Synchronized fun view(phone: String, productId: String) { viewed.getOrPut(phone) { ArrayList() }.add(0, productId) }
    @Synchronized fun collected(phone: String): List<String> = collected[phone].orEmpty().toList()
    @Synchronized fun used(phone: String): List<String> = used[phone].orEmpty().map { it.productId }

    private fun product(id: String) = products.find { it.id == id } ?: throw StandInServer.Fail(404, "商品不存在")

    private fun json(p: Product) = JsonObject().apply {
        addProperty("id", p.id); addProperty("categoryType", p.categoryType); addProperty("online", p.online)
        add("basicInfo", JsonObject().apply { addProperty("title", p.title); addProperty("cover", "") })
    }

    private fun json(p: Purchase) = JsonObject().apply {
        add("product", json(product(p.productId))); addProperty("salesPackType", p.salesPackType)
        addProperty("salesPackContentType", p.contentType); addProperty("isThirdpartyVideo", p.thirdparty)
    }

    private fun array(items: List<JsonElement>) = JsonArray().apply { items.forEach { add(it) } }

    private fun matches(p: Product, q: Map<String, String>, overdue: Boolean): Boolean {
        val key = q["keywords"].orEmpty()
        val category = q["categoryId"].orEmpty()
        return key.isNotBlank() && p.title.contains(key, true) && p.overdue == overdue && (category.isEmpty() || p.categoryId == category)
    }

    private fun page(list: List<Product>, q: Map<String, String>): JsonArray {
        val per = q["perPage"]?.toIntOrNull() ?: 20
        val from = ((q["currentPage"]?.toIntOrNull() ?: 1) - 1) * per
        return array(list.drop(from).take(per).map { json(it) })
    }

    override fun route(s: StandInServer, ex: HttpExchange, call: String, p: Map<String, String>): Any? = synchronized(this) {
        val path = call.substringAfter(' ').split('/')
        when {
            call == "GET /" -> JsonObject().apply { add("words", array(hotWords.map { JsonPrimitive(it) })) }
            call == "GET /api/discovery/products/search" && p["categoryId"].isNullOrEmpty() -> {
                // All categories: the first three books of each, with the count of all matches.
                val found = products.filter { matches(it, p, false) }.groupBy { it.categoryId }
                JsonObject().apply {
                    add("categories", array(found.values.map { books ->
                        JsonObject().apply {
                            addProperty("categoryId", books[0].categoryId); addProperty("categoryName", books[0].categoryName)
                            addProperty("count", books.size); add("products", array(books.take(3).map { json(it) }))
                        }
                    }))
                }
            }
            call == "GET /api/discovery/products/search" -> JsonObject().apply {
                add("matchWords", array(listOf(JsonPrimitive(p["keywords"].orEmpty()))))
                addProperty("overdueCount", products.count { matches(it, p, true) })
                add("products", page(products.filter { matches(it, p, false) }, p))
            }
            call == "GET /api/discovery/products" ->
                JsonObject().apply { add("products", page(products.filter { matches(it, p, p["overdue"] == "yes") }, p)) }
            call == "GET /api/discovery/products/bought" -> s.auth(ex).let { u ->
                JsonObject().apply { add("products", array(bought[u.phone].orEmpty().map { json(it) })) }
            }
            call == "GET /api/discovery/products/collected" -> s.auth(ex).let { u ->
                JsonObject().apply { add("products", array(collected[u.phone].orEmpty().map { json(product(it)) })) }
            }
            call.startsWith("DELETE /api/discovery/product/") && call.endsWith("/link") -> s.auth(ex).let { u ->
                if (collected[u.phone]?.remove(path[4]) != true) throw StandInServer.Fail(404, "未收藏该教辅")
                JsonPrimitive(path[4])
            }
            call == "GET /api/discovery/sales-pack" -> s.auth(ex).let { u ->
                JsonObject().apply { add("products", array(used[u.phone].orEmpty().map { json(it) })) }
            }
            call == "POST /api/discovery/sales-pack" -> {
                // A use of a bought pack goes first in the user's recently used; MediaArea answers the report.
                val u = try { s.auth(ex) } catch (e: StandInServer.Fail) { null }
                val pack = u?.let { bought[it.phone] }?.find { it.productId == p["productId"] && it.salesPackType == p["salesPackType"] }
                if (pack != null) used.getOrPut(u!!.phone) { ArrayList() }.apply { remove(pack); add(0, pack) }
                null
            }
            call == "DELETE /api/discovery/sales-pack" -> s.auth(ex).let { u ->
                val id = s.need(p, "productId")
                val type = s.need(p, "salesPackType")
                if (used[u.phone]?.removeIf { it.productId == id && it.salesPackType == type } != true)
                    throw StandInServer.Fail(404, "记录不存在")
                JsonNull.INSTANCE
            }
            call == "GET /api/discovery/footprints" -> s.auth(ex).let { u ->
                JsonObject().apply { add("views", array(viewed[u.phone].orEmpty().map { JsonObject().apply { add("product", json(product(it))) } })) }
            }
            call == "GET /api/study/textbooks" -> JsonObject().apply {
                add("textbooks", JsonArray().apply {
                    textbooks[s.need(p, "subject")]?.filter { p["edition"].isNullOrEmpty() || it.asJsonObject["edition"].asString == p["edition"] }?.forEach { add(it) }
                })
            }
            call.startsWith("GET /api/study/new-word/") -> s.auth(ex).let { u ->
                val c = newWords[path[4]] ?: throw StandInServer.Fail(404, "没有生字预习")
                JsonObject().apply {
                    addProperty("readCount", c[0]); addProperty("readUseTime", c[1]); addProperty("writeCount", c[2]); addProperty("writeUseTime", c[3])
                    addProperty("readStudied", "${u.phone}/${path[4]}/1" in studied); addProperty("writeStudied", "${u.phone}/${path[4]}/2" in studied)
                }
            }
            call.startsWith("GET /api/study/pre-study/") -> { s.auth(ex); preStudies[path[5]] ?: throw StandInServer.Fail(404, "没有预习内容") }
            call == "GET /api/vip/status" && s.auth(ex).phone in noVipOffer -> JsonObject()
            call == "GET /api/study/chinese-character/filters" -> { s.auth(ex); JsonObject().apply { add("options", ccOptions) } }
            call.startsWith("GET /api/study/chinese-character/") -> { s.auth(ex); ccCatalogs[path[4]] ?: throw StandInServer.Fail(404, "没有该册") }
            else -> null
        }
    }
}

// Stand-in backend for audio albums and micro-lesson videos (part of StandInServer): a product's play list, its video
// list, the audio now playing of each user and product, the sales-pack records, and the lesson and listen pages.
// State in memory, filled by a test's own calls (addProduct, addAudio, addVideo). A locked video plays only for a VIP user.
package server

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange

class MediaArea : StandInServer.Area {
    private class Catalog(val id: String, val title1: String, val title2: String) {
        val audios = ArrayList<JsonObject>()
    }

    private val products = LinkedHashMap<String, JsonObject>()
    private val catalogs = HashMap<String, MutableList<Catalog>>()      // productId -> catalogs
    private val videos = HashMap<String, MutableList<JsonObject>>()     // productId -> videos
    private val nowPlaying = HashMap<String, String>()                  // "phone/productId" -> audioId
    private var nextId = 1

    /** The sales packs that the app recorded as opened (productId, salesPackType), in order. */
    val salesPacks = ArrayList<Pair<String, String>>()

    @Synchronized
    fun addProduct(productId: String, title: String, online: Boolean = true, purchased: Boolean = true, salePackType: Int = 1,
                   coverUrl: String = "", categoryType: Int = 0) {
        products[productId] = JsonObject().apply {
            addProperty("product_id", productId); addProperty("title", title); addProperty("cover_url", coverUrl)
            addProperty("is_online", online); addProperty("is_purchased", purchased); addProperty("version", 1)
            addProperty("salePackType", salePackType); addProperty("salePackName", "$title pack"); addProperty("categoryType", categoryType)
        }
    }

    /** An audio in the catalog [catalogTitle] of the product (made on first use); its id. */
    @Synchronized
    fun addAudio(productId: String, catalogTitle: String, title: String, url: String, seconds: Long, lrc: String = "", locked: Boolean = false): String {
        val list = catalogs.getOrPut(productId) { ArrayList() }
        val catalog = list.find { it.title1 == catalogTitle } ?: Catalog("c" + nextId++, catalogTitle, "").also { list.add(it) }
        val id = "a" + nextId++
        catalog.audios.add(JsonObject().apply {
            addProperty("audioId", id); addProperty("audioUrl", url); addProperty("title", title)
            addProperty("duration", seconds); addProperty("lrcContent", lrc); addProperty("isLock", locked); addProperty("topicId", "t$id")
        })
        return id
    }

    /** A video of the product; its id. */
    @Synchronized
    fun addVideo(productId: String, name: String, url: String, locked: Boolean = false): String {
        val id = "v" + nextId++
        videos.getOrPut(productId) { ArrayList() }.add(JsonObject().apply {
            addProperty("videoId", id); addProperty("videoName", name); addProperty("videoUrl", url)
            addProperty("productId", productId); addProperty("catalogId", "c$id"); addProperty("isLock", locked)
        })
        return id
    }

    /** The audio that [phone] last reported playing in the product, if any. */
    @Synchronized
    fun nowPlaying(phone: String, productId: String) = nowPlaying["$phone/$productId"]

    override fun route(s: StandInServer, ex: HttpExchange, call: String, p: Map<String, String>): Any? {
        val path = call.substringAfter(' ').split('/')   // "", "api", "media", "product", id, ...
        if (call.startsWith("GET /api/media/product/") && path.size == 6) return when (path[5]) {
            "playlist" -> playList(s, ex, path[4])
            "videos" -> product(path[4]).let {
                val vip = user(s, ex)?.vip == true
                JsonObject().apply {
                    add("videos", JsonArray().apply {
                        videos[path[4]].orEmpty().forEach { v ->
                            add(v.deepCopy().apply {
                                addProperty("salesPackType", p["salepackType"]?.toIntOrNull() ?: it["salePackType"].asInt)
                                addProperty("canPlay", !v["isLock"].asBoolean || vip)
                            })
                        }
                    })
                }
            }
            else -> null
        }
        if (call.startsWith("PATCH /api/media/product/") && path.size == 7 && path[5] == "audio") {
            product(path[4])
            if (catalogs[path[4]].orEmpty().none { c -> c.audios.any { it["audioId"].asString == path[6] } }) throw StandInServer.Fail(404, "音频不存在", 404)
            nowPlaying[(user(s, ex)?.phone ?: "") + "/" + path[4]] = path[6]
            return JsonNull.INSTANCE
        }
        return when (call) {
            "POST /api/discovery/sales-pack" -> {
                salesPacks.add(s.need(p, "productId") to s.need(p, "salesPackType"))
                JsonNull.INSTANCE
            }
            "GET /page/micro-lesson" -> videos[p["productId"]].orEmpty().find { it["videoId"].asString == p["videoId"] }
                ?.let { "<html><head><title>${it["videoName"].asString}</title></head><body><h1>${it["videoName"].asString}</h1></body></html>" }
            else -> null
        }
    }

    private fun product(id: String) = products[id] ?: throw StandInServer.Fail(404, "产品不存在", 404)

    private fun user(s: StandInServer, ex: HttpExchange) = try {
        s.auth(ex)
    } catch (e: StandInServer.Fail) {
        null
    }

    private fun playList(s: StandInServer, ex: HttpExchange, id: String): JsonElement {
        val all = catalogs[id].orEmpty()
        val audios = all.flatMap { it.audios }
        val product = product(id).deepCopy().apply {
            addProperty("total", audios.size); addProperty("duration", audios.sumOf { it["duration"].asLong } * 1000)
        }
        val current = nowPlaying[(user(s, ex)?.phone ?: "") + "/" + id]
        return JsonObject().apply {
            add("product", product)
            add("playList", JsonObject().apply {
                add("catalogs", JsonArray().apply {
                    all.forEach { c ->
                        add(JsonObject().apply {
                            addProperty("catalogId", c.id); addProperty("title1", c.title1); addProperty("title2", c.title2)
                            add("audios", JsonArray().apply { c.audios.forEach { add(it) } })
                        })
                    }
                })
            })
            add("currentPlaying", audios.find { it["audioId"].asString == current } ?: JsonNull.INSTANCE)
        }
    }
}

/*
 * Loads a content's reading texts and drives the reading flow. The ids and the chosen text live in
 * one ReadState held by the companion object, so every ReadingViewModel instance and the adapters
 * see the same values. fetch writes the ids, and requestNextChapter moves readBean forward. The
 * list itself belongs to each instance and is replaced only by a successful fetch.
 */
package com.midero.homeschool.reading.viewmodel

import androidx.lifecycle.ViewModel
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import com.midero.homeschool.BaseActivity
import com.midero.homeschool.reading.biz.ReadBiz
import com.midero.homeschool.reading.model.ReadBean
import com.midero.homeschool.reading.model.ReadResultBean
import com.midero.homeschool.reading.model.RecommendItem
import com.midero.homeschool.system.AppConfig
import com.midero.homeschool.util.net.HttpRequester
import com.midero.homeschool.util.net.NetResultEntity
import com.midero.toolkit.thirdparty.reactivex.RxHelper
import com.midero.toolkit.thirdparty.reactivex.RxObserver
import com.midero.toolkit.util.GsonHelper
import r6.KeyValuePair

/** The texts of a content's reading list; the text being read and its result are shared through [current]. */
class ReadingViewModel : ViewModel() {
    /** What the reading screens share: the content, the text being read and the user's result. */
    class ReadState {
        var learningListId: String? = null
        var contentId: String? = null
        var readBean: ReadBean? = null
        var userReadResult: ReadResultBean? = null
    }

    /**
     * Empty until the first successful fetch; a failed fetch keeps the old list.
     */
    private var readList: List<ReadBean> = emptyList()
    /**
     * Set only by requestNextChapter and read by shouldShowComplete.
     */
    private var hasNextChapter = false

    fun readList(): List<ReadBean> = readList

    fun fetch(activity: BaseActivity, learningListId: String?, contentId: String?, callback: (NetResultEntity?) -> Unit) {
        // The ids are stored before the request, so they stay set even when it fails.
        current().learningListId = learningListId
        current().contentId = contentId
        ReadBiz.INSTANCE.getReadListInfo(activity, learningListId, contentId) { entity ->
            activity.hideLoading()
            // Only a success replaces the list; the callback below gets the entity either way, and
            // a null parse gives an empty list.
            if (entity.isSuccess) {
                readList = GsonHelper.fromJson(entity.getData(), object : TypeToken<List<ReadBean>>() {}) ?: emptyList()
            }
            callback(entity)
        }
    }

    /** Marks the text read. */
    fun markChapterRead(activity: BaseActivity, learningListId: String?, contentId: String?, textId: String?, callback: (NetResultEntity?) -> Unit) {
        ReadBiz.INSTANCE.putReadedInfo(activity, learningListId, contentId, textId) { entity ->
            activity.hideLoading()
            callback(entity)
        }
    }

    /** Reloads the list and makes the text after the current one current, if there is one ([shouldShowComplete]). */
    fun requestNextChapter(activity: BaseActivity, learningListId: String?, contentId: String?, callback: (NetResultEntity?) -> Unit) {
        // Captured before the reload, because the lookup below runs on the new list.
        val currentId = current().readBean?.id
        fetch(activity, learningListId, contentId) { entity ->
            val index = readList.indexOfFirst { it.id == currentId }
            // With ids [a, b, c] and b current, c becomes current and hasNextChapter is true. With
            // c current, getOrNull(3) is null, readBean stays c and hasNextChapter is false.
            val next = if (index >= 0) readList.getOrNull(index + 1) else null
            hasNextChapter = next != null
            if (next != null) current().readBean = next
            callback(entity)
        }
    }

    /**
     * True only when the last requestNextChapter found a following text.
     */
    fun shouldShowComplete(): Boolean = hasNextChapter

    /**
     * Gets the recommended readings for a text; the callback gets null when the response is not a
     * success.
     */
    fun loadRecommendList(activity: BaseActivity, textId: String, callback: (List<RecommendItem>?) -> Unit) {
        RxHelper.execute({
            NetResultEntity.parse(
                HttpRequester.RequestBuilder(activity, AppConfig.readRecommendUrl())
                    .setService("go-discovery")
                    .setPathParams(listOf(KeyValuePair("textId", textId)))
                    .setMethod(1)
                    .execute()
            )
        }, RxObserver<NetResultEntity>({ entity ->
            callback(if (entity.isSuccess) GsonHelper.fromJson(entity.getData(), object : TypeToken<List<RecommendItem>>() {}) else null)
        }))
    }

    /** Saves the user's reading with the server; the bean gets the ids the server keeps it under. */
    fun saveReadResult(activity: BaseActivity, state: ReadState, bean: ReadResultBean?, callback: (ReadResultBean) -> Unit) {
        // A null bean returns without calling the callback.
        bean ?: return
        val body = JsonObject()
        body.addProperty("textId", state.readBean?.id)
        body.addProperty("usedTime", bean.usedTime)
        // The SDK result is sent as a JSON string inside the body, not as a nested object.
        body.addProperty("result", bean.result?.toString())
        body.addProperty("resultUrl", bean.resultUrl)
        // The path ids come from the given state, not from current(), and null ids become empty
        // strings.
        RxHelper.execute({
            NetResultEntity.parse(
                HttpRequester.RequestBuilder(activity, AppConfig.readResultUrl())
                    .setService("go-discovery")
                    .setPathParams(listOf(KeyValuePair("learningListId", state.learningListId ?: ""), KeyValuePair("contentId", state.contentId ?: "")))
                    .setJsonBody(body.toString())
                    .setMethod(3)
                    .execute()
            )
        }, RxObserver<NetResultEntity>({ entity ->
            val ids = entity.getData()
            // The callback runs only when the server answers with success and an object; otherwise
            // the caller hears nothing.
            if (entity.isSuccess && ids != null && ids.isJsonObject) {
                // A missing key leaves that id null.
                bean.historyId = ids.asJsonObject.get("historyId")?.asString
                bean.recordId = ids.asJsonObject.get("recordId")?.asString
                callback(bean)
            }
        }))
    }

    companion object {
        /**
         * One ReadState for the whole process, outliving any ViewModel instance.
         */
        private val state = ReadState()

        @JvmStatic
        fun current(): ReadState = state
    }
}

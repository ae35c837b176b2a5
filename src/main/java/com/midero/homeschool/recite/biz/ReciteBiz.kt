/*
 * Runs the two network calls of the recite feature off the main thread and hands each parsed
 * result back on the main thread. Both public methods follow one pattern: a single-item Observable
 * triggers a private request method on the io scheduler. The NetResultEntity it returns goes to a
 * private deliver method, which invokes the caller's listener. The class keeps no state beyond its
 * lazily created shared instance.
 */
package com.midero.homeschool.recite.biz

import com.google.gson.JsonObject
import com.midero.homeschool.BaseActivity
import com.midero.homeschool.recite.model.ReciteResultBean
import com.midero.homeschool.recite.model.ReciteShare
import com.midero.homeschool.system.AppConfig
import com.midero.homeschool.util.net.HttpRequester
import com.midero.homeschool.util.net.NetResultEntity
import com.midero.toolkit.util.toJsonElement
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import r6.KeyValuePair

class ReciteBiz {

    companion object {
        /**
         * The instance is created on the first getInstance call, and SYNCHRONIZED mode means
         * concurrent first callers all receive the same object.
         */
        private val instanceLazy: Lazy<ReciteBiz> = lazy(LazyThreadSafetyMode.SYNCHRONIZED) { ReciteBiz() }
        fun getInstance(): ReciteBiz {
            return instanceLazy.value
        }
    }


    /**
     * Fetches recite content for a list id and content id. The listener runs on the main thread
     * with the parsed entity, which may be null. The loading indicator is shown here before the
     * request starts.
     */
    fun loadRecite(
        activity: BaseActivity,
        listId: String?,
        contentId: String?,
        listener: (NetResultEntity?) -> Unit
    ) {
        activity.showLoading()
        // The empty string only seeds the chain so that map can run the blocking request.
        // subscribeOn moves that work to the io pool, and observeOn brings the result back to the
        // main thread.
        Observable.just("")
            .map { s: String? ->
                return@map requestDiscovery(listId, contentId, activity, s!!)
            }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { entity: NetResultEntity? -> deliverResult(listener, entity) }
    }

    private fun requestDiscovery(
        listId: String?,
        contentId: String?,
        activity: BaseActivity,
        s: String
    ): NetResultEntity? {
        // Null ids are sent as empty strings, so both path parameters are always present.
        val pathParam: MutableList<KeyValuePair<String, String>> = ArrayList()
        pathParam.add(KeyValuePair("learningListId", if (listId == null) "" else listId))
        pathParam.add(KeyValuePair("contentId", if (contentId == null) "" else contentId))
        val result = HttpRequester.RequestBuilder(activity, AppConfig.getReciteContentUrl())
            .setService("go-discovery")
            .setPathParams(pathParam)
            .setMethod(1)
            .execute()
        return NetResultEntity.parse(result)
    }

    /**
     * Called on the main thread because of observeOn in loadRecite.
     */
    private fun deliverResult(
        listener: (NetResultEntity?) -> Unit,
        entity: NetResultEntity?
    ) {
        listener.invoke(entity)
    }

    /**
     * Sends the outcome of a recitation for the list and content held in reciteShare. Unlike
     * loadRecite, it shows no loading indicator.
     */
    fun submitRecite(
        activity: BaseActivity,
        reciteShare: ReciteShare,
        result: ReciteResultBean?,
        listener: (NetResultEntity?) -> Unit
    ) {
        Observable.just("")
            .map { s: String? ->
                return@map requestShareResult(reciteShare, result, activity, s!!)
            }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { entity: NetResultEntity? ->
                deliverShareResult(listener, entity)
            }
    }

    private fun requestShareResult(
        reciteShare: ReciteShare,
        result: ReciteResultBean?,
        activity: BaseActivity,
        s: String
    ): NetResultEntity? {
        val path: MutableList<KeyValuePair<String, String>> = ArrayList()
        path.add(KeyValuePair("learningListId", reciteShare.learningListId ?: ""))
        path.add(KeyValuePair("contentId", reciteShare.contentId ?: ""))
        // Gson stores a null value passed to addProperty as JSON null, so a missing result or
        // recite bean still produces these keys, with null values.
        val json = JsonObject()
        json.addProperty("textId", reciteShare.reciteBean?.id)
        json.addProperty("usedTime", result?.usedTime)
        json.addProperty("result", result?.result)
        json.addProperty("resultUrl", result?.resultUrl)
        // The paragraph key is left out entirely when no parts are listed, rather than being sent
        // as an empty array.
        if (reciteShare.partList.isNotEmpty()) {
            json.add("paragraph", reciteShare.partList.toJsonElement())
        }
        val response = HttpRequester.RequestBuilder(activity, AppConfig.getReciteResultUrl())
            .setService("go-discovery")
            .setPathParams(path)
            .setJsonBody(json.toString())
            .setMethod(3)
            .execute()
        return NetResultEntity.parse(response)
    }

    private fun deliverShareResult(
        listener: (NetResultEntity?) -> Unit,
        entity: NetResultEntity?
    ) {
        listener.invoke(entity)
    }
}

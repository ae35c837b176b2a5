package com.midero.homeschool.recite.biz

import com.google.gson.JsonObject
import com.midero.homeschool.BaseActivity
import com.midero.homeschool.recite.model.ReciteResultBean
import com.midero.homeschool.recite.model.ReciteShare
import com.midero.homeschool.system.AppConfig
import com.midero.homeschool.util.net.HttpRequester
import com.midero.homeschool.util.net.NetResultEntity
import com.midero.toolkit.util.GsonHelper2
import o7.d_2
import r6.a_2

class ReciteBiz {

    companion object {
        /**
         * One shared instance, built on the first getInstance call; SYNCHRONIZED means threads
         * racing on that first call still get the same object.
         */
        private val instanceLazy: Lazy<ReciteBiz> = lazy(LazyThreadSafetyMode.SYNCHRONIZED) { ReciteBiz() }
        fun getInstance(): ReciteBiz {
            return instanceLazy.value
        }
    }


    fun loadRecite(
        activity: BaseActivity,
        listId: String?,
        contentId: String?,
        listener: (NetResultEntity?) -> Unit
    ) {
        // Nothing in this class hides this dialog, so the listener passed in is the place to close
        // it. submitRecite shows no dialog.
        activity.showLoadingDialog()
        d_2.c("")
            .d { s: String? ->
                return@d requestDiscovery(listId, contentId, activity, s!!)
            }
            .l(z7.a_2.b())
            .e(r7.a_2.a())
            .h { entity: NetResultEntity? -> deliverResult(listener, entity) }
    }

    private fun requestDiscovery(
        listId: String?,
        contentId: String?,
        activity: BaseActivity,
        s: String
    ): NetResultEntity? {
        val pathParam: MutableList<a_2> = ArrayList()
        // Null ids go out as empty strings, so both path params are always present in the request.
        pathParam.add(a_2("learningListId", if (listId == null) "" else listId))
        pathParam.add(a_2("contentId", if (contentId == null) "" else contentId))
        val result = HttpRequester.RequestBuilder(activity, AppConfig.getReciteContentUrl())
            .setService("go-discovery")
            .setPathParams(pathParam)
            .setMethod(1)
            .execute()
        return NetResultEntity.parse(result)
    }

    private fun deliverResult(
        listener: (NetResultEntity?) -> Unit,
        entity: NetResultEntity?
    ) {
        listener.invoke(entity)
    }

    fun submitRecite(
        activity: BaseActivity,
        reciteShare: ReciteShare,
        result: ReciteResultBean?,
        listener: (NetResultEntity?) -> Unit
    ) {
        d_2.c("")
            .d { s: String? ->
                return@d requestShareResult(reciteShare, result, activity, s!!)
            }
            .l(z7.a_2.b())
            .e(r7.a_2.a())
            .h { entity: NetResultEntity? ->
                deliverShareResult(listener, entity)
            }
    }

    private fun requestShareResult(
        reciteShare: ReciteShare,
        result: ReciteResultBean?,
        activity: BaseActivity,
        s: String
    ): NetResultEntity? {
        val path: MutableList<a_2> = ArrayList()
        path.add(a_2("learningListId", reciteShare.learningListId ?: ""))
        path.add(a_2("contentId", reciteShare.contentId ?: ""))
        val json = JsonObject()
        // When result is null these properties are added as JSON null rather than left out.
        json.addProperty("textId", reciteShare.reciteBean?.id)
        json.addProperty("usedTime", result?.usedTime)
        json.addProperty("result", result?.result)
        json.addProperty("resultUrl", result?.resultUrl)
        // With no parts chosen, "paragraph" is left out of the body entirely rather than sent as
        // an empty array.
        if (reciteShare.partList.isNotEmpty()) {
            json.add("paragraph", GsonHelper2.toJsonElement(reciteShare.partList))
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
        // The listener gets the parsed entity as-is, null included; no success check is made here.
        listener.invoke(entity)
    }
}

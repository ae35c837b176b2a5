/*
 * Sends the two reading-content requests, both to AppConfig.readContentUrl() on the go-discovery
 * service with learningListId and contentId as path parameters. Each method shows the activity's
 * loading state and builds and executes the request inside the first lambda given to
 * RxHelper.execute. It parses the reply with NetResultEntity.parse and passes the entity through
 * RxObserver to the caller's listener.
 */
package com.midero.homeschool.reading.biz

import com.midero.homeschool.BaseActivity
import com.midero.homeschool.system.AppConfig
import com.midero.homeschool.util.net.HttpRequester
import com.midero.homeschool.util.net.NetResultEntity
import com.midero.toolkit.thirdparty.reactivex.RxHelper
import com.midero.toolkit.thirdparty.reactivex.RxObserver
import com.google.gson.JsonObject
import r6.KeyValuePair

class ReadBiz {
    companion object {
        /**
         * One shared instance, created on first access; the class holds no fields.
         */
        val INSTANCE: ReadBiz by lazy {
            ReadBiz()
        }
    }

    fun getReadListInfo(activity:BaseActivity,learningListId:String?,contentId:String?,listener: (entity: NetResultEntity) -> Unit) {
        activity.showLoading()
        RxHelper.execute({
            var pathParams = arrayListOf<KeyValuePair<String, String>>()
            // A null id is sent as an empty string, so both path parameters are always present.
            pathParams.add(KeyValuePair("learningListId", learningListId?:""))
            pathParams.add(KeyValuePair("contentId", contentId?:""))
            val request = HttpRequester.RequestBuilder(activity, AppConfig.readContentUrl())
                    .setService("go-discovery")
                    .setPathParams(pathParams)
                    .setMethod(1)
                    .execute()
            NetResultEntity.parse(request)

        },RxObserver<NetResultEntity>({ entity->
            listener.invoke(entity)
        }))
    }

    /**
     * Differs from getReadListInfo only in sending a JSON body holding textId and using method
     * code 3 instead of 1.
     */
    fun putReadedInfo(activity:BaseActivity,learningListId:String?,contentId:String?,textId:String?,listener: (entity: NetResultEntity) -> Unit){
        activity.showLoading()
        RxHelper.execute({
            var pathParams = arrayListOf<KeyValuePair<String, String>>()
            pathParams.add(KeyValuePair("learningListId", learningListId?:""))
            pathParams.add(KeyValuePair("contentId", contentId?:""))
            val para = JsonObject()
            // A null textId is written as a JSON null rather than left out.
            para.addProperty("textId", textId)

            val request = HttpRequester.RequestBuilder(activity, AppConfig.readContentUrl())
                    .setService("go-discovery")
                    .setPathParams(pathParams)
                    .setJsonBody(para.toString())
                    .setMethod(3)
                    .execute()
            NetResultEntity.parse(request)

        },RxObserver<NetResultEntity>({ entity->
            listener.invoke(entity)
        }))
    }

}

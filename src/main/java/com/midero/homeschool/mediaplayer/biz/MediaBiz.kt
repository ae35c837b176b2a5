/*
 * Loads discovery media data (an audio play list, a product's video list and an audio result) over
 * HTTP and passes each answer to a caller's lambda. Each public method wraps a blocking request in
 * an Observable that does the work on the io scheduler and delivers the result on the Android main
 * thread. Requests use HttpRequester with the "discovery" service and path parameters, and each
 * response is parsed into a NetResultEntity. When a failed response carries an error, the two list
 * loaders hide the activity's loading indicator and show a toast on the UI thread.
 */
package com.midero.homeschool.mediaplayer.biz

import android.app.Activity
import com.google.gson.reflect.TypeToken
import com.midero.homeschool.BaseActivity
import com.midero.homeschool.mediaplayer.bean.PlayListResultBean
import com.midero.homeschool.mediaplayer.bean.VideoInfo
import com.midero.homeschool.system.AppConfig
import com.midero.homeschool.util.LogUtil
import com.midero.homeschool.util.showToastText
import com.midero.homeschool.util.net.HttpRequester
import com.midero.homeschool.util.net.NetResultEntity
import com.midero.toolkit.util.GsonHelper
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import r6.KeyValuePair
import u6.HttpResult
import prefs.PreferenceStore

/**
 * 发现管理器
 */
class MediaBiz {

    companion object {
        /**
         * Built on the first getInstance call, and the synchronized mode makes concurrent first
         * calls share one instance.
         */
        private val lazyInstance = lazy(LazyThreadSafetyMode.SYNCHRONIZED) { MediaBiz() }

        fun getInstance(): MediaBiz {
            return lazyInstance.value
        }
    }

    /**
     * Blocks until the request finishes, so it must run off the main thread, as loadPlayList does
     * through the io scheduler.
     */
    private fun fetchDiscovery(activity: Activity, id: String): HttpResult {
        val paras = ArrayList<KeyValuePair<String, String>>()
        paras.add(KeyValuePair("id", id))
        val result = HttpRequester.RequestBuilder(activity, AppConfig.playListUrl())
                .setService("discovery")
                .setPathParams(paras)
                .execute()
        LogUtil.d("Medias:" + result)
        return result
    }

    /** 加载音频播放列表    */
     fun loadPlayList(activity: BaseActivity, id: String, listener: (PlayListResultBean?) -> Unit){
        Observable.just("")
                .map {
                    // Runs on an io thread, and any exception thrown inside this map goes to the
                    // error callback, so the listener gets null.
                    val netResultEntity=NetResultEntity.parse(fetchDiscovery(activity, id))
                    LogUtil.i("result="+netResultEntity!!)
                    var resultBean:PlayListResultBean?=null
                    if(netResultEntity.isSuccess) {
                        // The raw data string is stored under "play_list_data" before parsing, so
                        // it is kept even if parsing yields nothing.
                        PreferenceStore.putString(activity,"play_list_data",netResultEntity.dataAsString)
                        resultBean=GsonHelper.fromJson(PlayListResultBean::class.java,netResultEntity.dataAsString)
                    }else if(netResultEntity.hasError()){
                        // hideLoading and the toast touch views, so they are posted to the UI
                        // thread.
                        activity.runOnUiThread {
                                activity.hideLoading()
                            showToastText(activity,netResultEntity.errorMessage)
                        }

                    }
                    // Null unless the response succeeded, and the subscribe error branch turns
                    // that into listener(null).
                    resultBean
                }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                     listener(it)
                },{
                    listener(null) // a null result becomes an error in RxJava 2; the listener still hears of it
                })
    }


    /** 加载产品视频列表 */
    fun loadVideos(activity: BaseActivity, productId: String,salepackType:String, listener: (List<VideoInfo>?) -> Unit) {
        Observable.just("").map {
            val paras = ArrayList<KeyValuePair<String, String>>()
            paras.add(KeyValuePair("id", productId))
            val queryParams = ArrayList<KeyValuePair<String, String>>()
            queryParams.add(KeyValuePair("salepackType", salepackType))
            // Unlike the play-list request, this one also sends salepackType as a query parameter
            // next to the id path parameter.
            val result = HttpRequester.RequestBuilder(activity, AppConfig.videoListUrl())
                    .setService("discovery")
                    .setPathParams(paras)
                    .setParameters(queryParams)
                    .execute()
            LogUtil.i("result="+result)
            val entity = NetResultEntity.parse(result)

            var courses: ArrayList<VideoInfo>? = null
            if (entity.isSuccess) {
                val data = entity.getData()?.asJsonObject
                // Missing data makes the !! throw, so the listener gets null, and a data object
                // without "videos" also leaves courses null.
                if (data!!.has("videos")) {
                    // The TypeToken keeps the ArrayList<VideoInfo> element type for Gson, which a
                    // plain class object would lose to erasure.
                    courses = GsonHelper.fromJson<ArrayList<VideoInfo>>(data.get("videos").asJsonArray.toString(), object : TypeToken<ArrayList<VideoInfo>>() {})
                }
            } else if (entity.hasError()) {
                activity.runOnUiThread {
                    showVideoListError(activity, entity)
                }

            }
            courses
        }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    // response data
                    listener.invoke(it)
                }, { listener.invoke(null) }) // failure or no data: the caller still gets its answer
    }
    /**
     * Must run on the UI thread, because both calls touch views.
     */
    private fun showVideoListError(activity: BaseActivity,entity: NetResultEntity) {
        activity.hideLoading()
        showToastText(activity, entity.errorMessage)
    }
    /**
     * Passes the whole parsed entity instead of a bean and leaves the success and error checks to
     * the listener, with no loading or toast handling here.
     */
    fun loadAudioResult(activity: Activity, productId: String, audioId: String, listener: (NetResultEntity?) -> Unit){
        Observable.just("").map {
            val paras = ArrayList<KeyValuePair<String, String>>()
            paras.add(KeyValuePair("productId", productId))
            paras.add(KeyValuePair("audioId", audioId))
            val result = HttpRequester.RequestBuilder(activity, AppConfig.audioResultUrl())
                    .setService("discovery")
                    .setMethod(5)
                    .setPathParams(paras)
                    .execute()
            // The parsed entity reaches the listener as it is, whether it reports success or an
            // error.
            NetResultEntity.parse(result)
        }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    // response data
                    listener.invoke(it)
                }
    }

}

/*
 * Stores and loads per-product video playback history in the app database's video play history
 * table, doing the database work off the main thread. Each method wraps its DAO call in a one-item
 * Observable that runs on the IO scheduler and invokes the callback on the Android main thread.
 * One table holds two key spaces: VideoInfo serialized to JSON under the bare product id, and
 * plain string values under "str_" plus the caller's key. Loads report a missing key or a failure
 * as null or an empty string.
 */
package com.midero.homeschool.discovery.biz

import android.content.Context
import android.text.TextUtils

import com.midero.homeschool.database.AppDbHelper
import com.midero.homeschool.database.entity.VideoPlayHistory
import com.midero.homeschool.mediaplayer.bean.VideoInfo
import com.midero.toolkit.thirdparty.reactivex.RxObserver
import com.midero.toolkit.util.GsonHelper

import com.midero.toolkit.util.toJsonString
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

object VideoHistoryRepository {

    fun loadVideoInfo(context: Context, productId: String, complete: (VideoInfo?) -> Unit) {
        if (TextUtils.isEmpty(productId)) {
            complete.invoke(null)
            return
        }
        // The dummy "" item only triggers the map. A failed lookup or JSON parse reaches the
        // second consumer, which also reports null.
        Observable.just("").map { AppDbHelper.getInstance(context).getDatabase().videoPlayHistoryDao().findById(productId)?.let { GsonHelper.fromJson(VideoInfo::class.java, it.getContent()) } }
            .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(RxObserver(Consumer { complete.invoke(it) }, Consumer { complete.invoke(null) }))
    }

    fun loadHistoryValue(context: Context, productId: String, complete: (String) -> Unit) {
        if (TextUtils.isEmpty(productId)) {
            complete.invoke("")
            return
        }
        // The "str_" prefix keeps these rows apart from the VideoInfo rows keyed by bare product
        // id. A missing row yields "".
        Observable.just("").map { AppDbHelper.getInstance(context).getDatabase().videoPlayHistoryDao().findById("str_$productId")?.getContent() ?: "" }
            .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(RxObserver(Consumer { complete.invoke(it) }, Consumer { complete.invoke("") }))
    }


    fun saveVideoInfo(context: Context, value: VideoInfo?, complete: () -> Unit) {
        // On invalid input this returns without calling complete, so a caller waiting on the
        // callback is never notified.
        if (value == null || value.productId.isNullOrEmpty()) {
            return
        }
        Observable.just("").map { var entity = VideoPlayHistory().apply {
            // The !! cannot fail here because the guard above rejects a null or empty productId.
            setProductId(value.productId!!)
            setContent(value.toJsonString())
        }
            AppDbHelper.getInstance(context).getDatabase().videoPlayHistoryDao().insert(entity)
            ""
        }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(RxObserver(Consumer { complete.invoke() }))
    }

    /**
     * The type becomes the row key. For example, type "speed" is stored under "str_speed" and read
     * back by loadHistoryValue(context, "speed").
     */
    fun saveHistoryValue(context: Context, type: String?, value: String?, complete: () -> Unit) {
        // Like saveVideoInfo, an empty type or value returns without invoking complete.
        if (type.isNullOrEmpty() || value.isNullOrEmpty()) {
            return
        }
        Observable.just("").map {
            var entity = VideoPlayHistory().apply {
                setProductId("str_$type")
                setContent(value)
            }
            AppDbHelper.getInstance(context).getDatabase().videoPlayHistoryDao().insert(entity)
            ""
        }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(RxObserver(Consumer { complete.invoke() }))
    }
}

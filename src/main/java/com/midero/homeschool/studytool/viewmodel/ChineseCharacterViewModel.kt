package com.midero.homeschool.studytool.viewmodel

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import com.midero.homeschool.BaseActivity
import com.midero.homeschool.studytool.model.CCDirData
import com.midero.homeschool.studytool.model.CCFilterData
import com.midero.homeschool.system.AppConfig
import com.midero.homeschool.util.net.HttpRequester
import com.midero.homeschool.util.net.NetResultEntity
import com.midero.toolkit.util.GsonHelper
import prefs.PreferenceStore
import r6.KeyValuePair

/**
 * Data of the Chinese-character tool. The loaders are blocking (call them off the main thread) and
 * give null on failure. The picked grade and volume are kept in preferences; catalogs are cached
 * per book until resetCache().
 */
class ChineseCharacterViewModel(application: Application) : AndroidViewModel(application) {
    private val dirCache = HashMap<String, CCDirData>()

    /** GET chineseCharacterFilterUrl: the grades and volumes on offer. */
    fun loadFilterData(activity: BaseActivity): CCFilterData? {
        return try {
            val entity = NetResultEntity.parse(
                    HttpRequester.RequestBuilder(activity, AppConfig.chineseCharacterFilterUrl())
                            .setMethod(1)
                            .setService("go-discovery")
                            .execute())
            if (entity.isSuccess) GsonHelper.fromJson(CCFilterData::class.java, entity.dataAsString) else null
        } catch (e: Exception) {
            null
        }
    }

    /** Whether a grade and volume were picked before; if so they become the session's. */
    fun hasCache(): Boolean {
        val ctx = getApplication<Application>()
        val grade = PreferenceStore.get(ctx, KEY_GRADE, "", PREF_FILE)
        val volume = PreferenceStore.get(ctx, KEY_VOLUME, "", PREF_FILE)
        if (grade.isEmpty() || volume.isEmpty()) return false
        session.setFilterSet(grade, volume)
        return true
    }

    fun resetCache() {
        synchronized(dirCache) { dirCache.clear() }
    }

    /** GET chineseCharacterCatalogUrl with path {id} = ccId: the book's cover and catalog. */
    fun fetchDirData(activity: BaseActivity, ccId: String): CCDirData? {
        synchronized(dirCache) { dirCache[ccId] }?.let { return it }
        return try {
            val entity = NetResultEntity.parse(
                    HttpRequester.RequestBuilder(activity, AppConfig.chineseCharacterCatalogUrl())
                            .setPathParams(listOf(KeyValuePair("id", ccId)))
                            .setMethod(1)
                            .setService("go-discovery")
                            .execute())
            val data = if (entity.isSuccess) GsonHelper.fromJson(CCDirData::class.java, entity.dataAsString) else null
            if (data != null) synchronized(dirCache) { dirCache[ccId] = data }
            data
        } catch (e: Exception) {
            null
        }
    }

    companion object {
        private const val PREF_FILE = "GLOBAL_USER_SETTING"
        private const val KEY_GRADE = "cc_sel_grade"
        private const val KEY_VOLUME = "cc_sel_volume"
        private val session = ChineseCharacterSession()

        fun session(): ChineseCharacterSession = session

        /** Keeps the picked grade and volume, in the session and for later visits. */
        fun saveFilterSet(context: Context, grade: String, volume: String) {
            session.setFilterSet(grade, volume)
            PreferenceStore.put(context, KEY_GRADE, grade, PREF_FILE)
            PreferenceStore.put(context, KEY_VOLUME, volume, PREF_FILE)
        }
    }
}

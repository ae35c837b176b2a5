package com.midero.homeschool.main.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.google.gson.reflect.TypeToken
import com.midero.homeschool.system.AppConfig
import com.midero.homeschool.util.net.HttpRequester
import com.midero.homeschool.util.net.NetResultEntity
import com.midero.toolkit.thirdparty.reactivex.RxHelper
import com.midero.toolkit.thirdparty.reactivex.RxObserver
import com.midero.toolkit.util.GsonHelper
import r6.KeyValuePair

/** The textbooks of a subject (optionally of one edition), and the one picked on the grid. */
class EditionSettingViewModel(application: Application) : AndroidViewModel(application) {
    class Textbook {
        var id: String? = null
        var name: String? = null
        var edition: String? = null
    }

    var selected: Textbook? = null

    /** GET textbooksUrl; the callback gets the list, or null when the load failed. */
    fun loadTextbooks(subject: String, edition: String, result: (List<Textbook>?) -> Unit) {
        RxHelper.execute({
            val entity = NetResultEntity.parse(HttpRequester.RequestBuilder(getApplication<Application>(), AppConfig.textbooksUrl())
                .setService("go-discovery")
                .setParameters(listOf(KeyValuePair("subject", subject), KeyValuePair("edition", edition))).execute())
            listOf(GsonHelper.fromJson("textbooks", entity.dataAsString, object : TypeToken<List<Textbook>>() {}))
        }, RxObserver<List<List<Textbook>?>>({ result(it[0]) }))
    }
}

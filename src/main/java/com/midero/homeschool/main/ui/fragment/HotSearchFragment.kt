/*
 * Shows a set of tappable hot search words and reports the chosen one through EventBus. When the
 * fragment loads, it first shows words cached in AppPreferences. It then fetches the list from the
 * server, stores it under the same key and reads it back, so the views are only ever built from
 * the cache. Reading and parsing run on io threads, and the view rebuild is posted to handler.
 */
package com.midero.homeschool.main.ui.fragment

import android.content.Context
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.android.flexbox.FlexboxLayout
import com.google.gson.reflect.TypeToken
import com.midero.homeschool.BaseFragment
import com.midero.homeschool.R
import com.midero.homeschool.main.AppPreferences
import com.midero.homeschool.system.AppConfig
import com.midero.homeschool.util.EventBus
import com.midero.homeschool.util.net.HttpRequester
import com.midero.homeschool.util.net.NetResultEntity
import com.midero.toolkit.util.GsonHelper
import com.midero.toolkit.util.dpToPx
import events.SearchHotWordEvent
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class HotSearchFragment: BaseFragment() {
    /**
     * Written on an io thread in loadCachedHotWords and read by refreshWordViews; stays null, so
     * no words show, until a non-empty cached string has been parsed.
     */
    var hotWords: List<String>? = null

    override fun onCreateContentView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_hot_search, container, false)
        setRootView(view)
        return getRootView()
    }

    override fun onLoad() {
        super.onLoad()
        loadHotWords()
    }

    fun loadHotWords() {
        // Taken now: the fragment may have left its screen (context null) before the request ends.
        val context = requireContext()
        // The whole chain runs on an io thread: the first map starts a separate cache read that is
        // not waited for, then the request runs, and the server data replaces the cached string
        // whole.
        Observable.just("")
            .map {
                loadCachedHotWords(context)
            }
            .map {
                // fetch the hot words from the server and cache them
                val res = HttpRequester.RequestBuilder(context, AppConfig.getServerHost())
                    .setService("discovery")
                    .setMethod(1)
                    .execute()
                // Stores dataAsString under the key that loadCachedHotWords reads, so the next
                // read shows the fresh words.
                AppPreferences.putString(context, "KEY_SEARCH_HOT_WORD", NetResultEntity.parse(res).dataAsString)
            }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                // Runs only after the store above, so this second read sees the value just
                // fetched.
                loadCachedHotWords(context)
            }
    }

    private fun postRefreshWords() {
        // hotWords is set on an io thread, so the view rebuild is posted to handler instead of
        // being run there.
        handler.post { refreshWordViews() }
    }

    private fun refreshWordViews() {
        // Returns when the view is gone or lacks the layout, for example when the post runs after
        // the view was destroyed.
        if(view?.findViewById<FlexboxLayout>(R.id.lvHotWord) == null)
            return

        // Cleared first so that each refresh, cached and then fresh, replaces the words instead of
        // appending to them.
        requireView().findViewById<FlexboxLayout>(R.id.lvHotWord).removeAllViews()
        hotWords?.let {
            for(word in it) {
                addWordView(requireView().findViewById<FlexboxLayout>(R.id.lvHotWord),word)
            }
        }
    }

    private fun addWordView(layout: FlexboxLayout, word: String) {
        val item = TextView(activity)
        item.setBackgroundResource(R.drawable.bg_hotword)
        item.gravity = Gravity.CENTER
        val padding = dpToPx(activity!!, 9f)
        item.setPadding(padding, padding, padding, padding)
        item.setText(word)
        item.setTextColor(resources.getColor(R.color.font_color_tertiary))
        layout.addView(item, ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        // The tag holds the word so that onWordClick can read it back from the clicked view.
        item.tag = word
        item.setOnClickListener {
            onWordClick(it)
        }
    }

    private fun onWordClick(view: View) {
        val word = view.tag as String
        EventBus.post(SearchHotWordEvent(word))
    }

    private fun loadCachedHotWords(context: Context){
        Observable.just("")
            .map {
                AppPreferences.getString(context,"KEY_SEARCH_HOT_WORD","")}
            .subscribeOn(Schedulers.io())
            .observeOn(Schedulers.io())
            .subscribe {
                // An empty string, which is the default when nothing is stored, leaves hotWords
                // and the views unchanged.
                if(!TextUtils.isEmpty(it)) {
                    hotWords = GsonHelper.fromJson<ArrayList<String>>("words", it, object : TypeToken<ArrayList<String>>() {})
                    postRefreshWords()
                }
            }
    }
}

/*
 * Runs one keyword search over all categories and flattens the grouped answer into list rows.
 * searchBooks builds the parameters, runs the request inside the task given to RxHelper.execute,
 * reads data.categories and passes it to toRows, the only place rows are built. The caller's
 * callback gets the rows on success, or null when the task fails. The companion holds the last
 * keyword as static state, plus helpers that list rows call when they are bound.
 */
package com.midero.homeschool.main.viewmodel

import android.text.Spannable
import android.text.SpannableString
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.widget.TextView
import androidx.lifecycle.ViewModel
import com.google.gson.reflect.TypeToken
import com.midero.homeschool.BaseActivity
import com.midero.homeschool.R
import com.midero.homeschool.main.bean.OnlineBookBean
import com.midero.homeschool.main.bean.OnlineBookSearchItemBean
import com.midero.homeschool.system.AppConfig
import com.midero.homeschool.user.UserBiz
import com.midero.homeschool.util.net.HttpRequester
import com.midero.homeschool.util.net.NetResultEntity
import com.midero.toolkit.thirdparty.reactivex.RxErrorThrowable
import com.midero.toolkit.thirdparty.reactivex.RxHelper
import com.midero.toolkit.thirdparty.reactivex.RxObserver
import com.midero.toolkit.util.GsonHelper
import customerservice.ServiceChatLauncher
import r6.KeyValuePair

/**
 * Search over all categories: the result comes grouped by category and is flattened into the
 * rows of the search list (title, books, "more" row, contact footer).
 */
class SearchBookViewModel : ViewModel() {

    /**
     * The Gson target for each element of data.categories; toRows treats count as the number of
     * matches and products as the ones listed, and compares the two.
     */
    class SearchCategory {
        var categoryId: String? = null
        var categoryName: String? = null
        var count: Int = 0
        var products: ArrayList<OnlineBookBean>? = null
    }

    /**
     * GET searchProductsUrl with the keyword and no category; data.categories holds the groups.
     * The result is null on failure (the activity then shows its empty view).
     */
    fun searchBooks(activity: BaseActivity, keyword: String, result: (ArrayList<OnlineBookSearchItemBean>?) -> Unit) {
        activity.showLoading()
        RxHelper.execute({
            val params = ArrayList<KeyValuePair<String, String>>()
            params.add(KeyValuePair("keywords", keyword))
            val grade = UserBiz.getInstance().getGrade(activity)
            // A grade of 0 adds no preference parameter, so the request then carries only the
            // keyword.
            if (grade != 0) {
                params.add(KeyValuePair("[preference]grade", "$grade"))
            }
            // The parsed entity gives both the data text read below and the error message used
            // when that text cannot be read.
            val entity = NetResultEntity.parse(
                    HttpRequester.RequestBuilder(activity, AppConfig.searchProductsUrl())
                            .setParameters(params)
                            .setMethod(1)
                            .setService("discovery")
                            .execute())
            // If "categories" cannot be read into a list, the thrown RxErrorThrowable goes to the
            // observer's error branch, which calls result with null; an empty list still succeeds
            // and yields no rows.
            val categories = GsonHelper.fromJson("categories", entity.dataAsString, object : TypeToken<ArrayList<SearchCategory>>() {})
                    ?: throw RxErrorThrowable(entity.errorMessage)
            toRows(categories)
        }, RxObserver({ rows: ArrayList<OnlineBookSearchItemBean> -> result.invoke(rows) }, { result.invoke(null) }))
    }

    /**
     * Per category with products: one title row, one row per book, then a "more" row if count
     * exceeds the books listed; e.g. count 5 with 3 products gives 5 rows, count 3 with 3 products
     * gives 4.
     */
    private fun toRows(categories: List<SearchCategory>): ArrayList<OnlineBookSearchItemBean> {
        val rows = ArrayList<OnlineBookSearchItemBean>()
        for (category in categories) {
            // A null or empty product list drops the whole category, title row included, even if
            // count is above zero.
            val products = category.products ?: continue
            if (products.isEmpty()) continue
            rows.add(OnlineBookSearchItemBean().apply {
                type = OnlineBookSearchItemBean.ITEM_TYPE_TITLE
                categoryId = category.categoryId
                categoryName = category.categoryName
                count = category.count
            })
            for (book in products) {
                rows.add(OnlineBookSearchItemBean().apply {
                    type = OnlineBookSearchItemBean.ITEM_TYPE_BOOK
                    categoryId = category.categoryId
                    categoryName = category.categoryName
                    onlineBookBean = book
                })
            }
            // More matches than shown: a row that opens the whole category.
            if (category.count > products.size) {
                rows.add(OnlineBookSearchItemBean().apply {
                    type = OnlineBookSearchItemBean.ITEM_TYPE_MORE_INFO
                    categoryId = category.categoryId
                    categoryName = category.categoryName
                    count = category.count
                })
            }
        }
        // The footer is added once, and only when some category gave rows, so an empty search
        // stays an empty list.
        if (rows.isNotEmpty()) {
            rows.add(OnlineBookSearchItemBean().apply { type = OnlineBookSearchItemBean.ITEM_TYPE_FOOTERINFO })
        }
        return rows
    }

    companion object {
        /** The keyword of the last search; book rows highlight it, "more" rows pass it on. */
        @JvmStatic
        var searchKeyWord: String? = null

        /** Colours every occurrence of key in text (case-insensitive). */
        @JvmStatic
        fun highlightKeyword(text: String, key: String?, color: Int): CharSequence {
            if (TextUtils.isEmpty(key)) return text
            val ss = SpannableString(text)
            // Both strings are lowercased so matching ignores case, and the indexes found in the
            // copy are used for spans on the original text.
            val lower = text.lowercase()
            val k = key!!.lowercase()
            var start = lower.indexOf(k)
            while (start >= 0) {
                ss.setSpan(ForegroundColorSpan(color), start, start + k.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                // The search resumes after the end of a match, so matches never overlap: text
                // "Math mathematics" with key "MATH" gets spans 0..4 and 5..9, and "aaa" with key
                // "aa" gets only 0..2.
                start = lower.indexOf(k, start + k.length)
            }
            return ss
        }

        /** The "contact customer service" link of the search screens: opens the service chat. */
        @JvmStatic
        fun bindContactCustomerView(view: TextView) {
            // The text is set from the string resource on every bind, and the click uses the
            // clicked view's context to open the chat.
            view.text = view.context.getString(R.string.search_contact_customer_str)
            view.setOnClickListener {
                ServiceChatLauncher.launch(it.context, "", "搜索", "搜索-联系客服")
            }
        }
    }
}

/*
 * Runs a paged book search limited to one category, with a bar that links to past-issue results.
 * onCreate reads the query and category from the intent, wires the search field, list and buttons
 * in init, and then calls refreshSearch, which clears paging and loads page 1 through onLoadMore.
 * loadMore sends the request inside RxHelper.execute and parses products, matchWords and
 * overdueCount from the response data. Its callback then updates the past-issue bar, appends
 * results or a "no more" marker, and switches between the list and the empty view. A search or
 * enter key press, or a hot-word event, restarts the search from page 1.
 */
package com.midero.homeschool.main.ui.activity

import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.view.ViewStub
import android.widget.TextView

import com.google.gson.reflect.TypeToken
import com.midero.homeschool.BaseActivity
import com.midero.homeschool.R
import com.midero.homeschool.bindView
import com.midero.homeschool.main.adapter.BookSearchListAdapter
import com.midero.homeschool.main.bean.OnlineBookBean
import com.midero.homeschool.main.viewmodel.SearchBookViewModel
import com.midero.homeschool.user.UserBiz
import com.midero.homeschool.util.ActivityNavigator
import com.midero.homeschool.util.net.HttpRequester
import com.midero.homeschool.util.net.NetResultEntity
import com.midero.homeschool.view.AdmireListView
import com.midero.homeschool.view.CompatSwipeRefreshLayout
import com.midero.homeschool.system.AppConfig
import com.midero.toolkit.thirdparty.reactivex.RxErrorThrowable
import com.midero.toolkit.thirdparty.reactivex.RxHelper
import com.midero.toolkit.thirdparty.reactivex.RxObserver
import com.midero.toolkit.util.GsonHelper
import com.midero.toolkit.view.BaseRecyclerView

import java.util.ArrayList

import kotlinx.android.synthetic.main.activity_sort_search_book.*

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import events.SearchHotWordEvent
import media.MediaSessionTokenEvent
import r6.KeyValuePair

class AssortSearchBookActivity : BaseActivity(), CompatSwipeRefreshLayout.OptListener {

    private val emptyView by bindView<ViewStub>(net.yiqijiao.ctb.R.id.emptyView)


    /**
     * Last requested page. 0 means nothing is loaded yet, and onLoadMore increments it before each
     * request, so the first request asks for page 1.
     */
    private var page: Int = 0;
    private var admireListView: AdmireListView? = null
    var adapter: BookSearchListAdapter? = null
        private set
    private var categoryId: String? = null
    private var matchWords:ArrayList<String>?=null
    private var category: String? = null
    /**
     * Past-issue count from the latest response. The load callback reads it to fill tvCount and to
     * show or hide llPast.
     */
    private var overdueCount: Int = 0

    companion object {
        /**
         * The bundle keys must match the ones init checks with hasExtra.
         */
        fun start(activity: BaseActivity, key: String, categoryId: String, category: String) {
            val bundle = Bundle()
            bundle.putString("search_key", key)
            bundle.putString("category_id", categoryId)
            bundle.putString("category", category)
            ActivityNavigator.startActivity(activity, AssortSearchBookActivity::class.java, bundle, 0, clozeLastPage = false)
        }
    }

    private fun openPastProducts(view:View){
       // This needs the adapter from init. searchKey holds the query of the last completed load,
       // not the text currently typed, and a missing category is sent as an empty string.
       PastProductListActivity.start(this@AssortSearchBookActivity,adapter!!.searchKey,categoryId?:"",category?:"")
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sort_search_book)
        init()
        refreshSearch()
    }

    fun init() {
        if (intent.hasExtra("search_key")) {
            etSearch.setText(intent.getStringExtra("search_key"))
        }

        if (intent.hasExtra("category_id")) {
            categoryId = intent.getStringExtra("category_id")
        }

        if(intent.hasExtra("category")){
            tvCategory.visibility = View.VISIBLE
            category = intent.getStringExtra("category")
            tvCategory.text = "当期$category"
            tvPastTitle.text = "往期$category"
        }
        // Pull-to-refresh is turned off, so new pages arrive only through the OptListener
        // onLoadMore callback.
        swipeRefreshLayout.isEnabled = false
        swipeRefreshLayout.setOptListener(this)
        admireListView = swipeRefreshLayout.getAdmireListView();

        admireListView?.addItemDecoration(BaseRecyclerView.ItemDecorationBuilder(this, .5f).withDefaults().build(BaseRecyclerView.getDefaultStyle()))


        etSearch.hint = getString(
                R.string.search_hint_1_str
        )

        // Puts the cursor after any query passed in through the intent.
        etSearch.setSelection(etSearch.text.toString().length)
        etSearch.setOnKeyListener { view, i, keyEvent ->
            onSearchKey(view, i, keyEvent)
        }

        adapter = BookSearchListAdapter(this)
        admireListView?.adapter = adapter


        etSearch.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editable: Editable?) {
                // Only clearing the field has an effect: it resets paging and hides every result
                // area. Typing new text does not search until a key press or a hot-word event.
                if (TextUtils.isEmpty(etSearch.text.toString())) {
                    resetPaging()
                    emptyView.visibility = View.GONE
                    tvCategory.visibility=View.GONE
                    swipeRefreshLayout.visibility = View.GONE
                    llPast.visibility=View.GONE
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

        })


        emptyView.setOnInflateListener { viewStub, inflated ->
            onEmptyViewInflated(viewStub, inflated)
        }
        tvCancel.setOnClickListener {
            onCancelClick(it)
        }
        rlPast.setOnClickListener {
            openPastProducts(it)
        }
    }

    private fun onEmptyViewInflated(stub: ViewStub?, inflated: View?) {
        inflated?.apply {
            findViewById<TextView>(R.id.contact_customer_service_view)?.apply {
                SearchBookViewModel.bindContactCustomerView(this)
            }
        }

    }

    private fun onCancelClick(view: View) {
        goBack()
    }

    private fun onSearchKey(view: View, keyCode: Int, event: KeyEvent): Boolean {
        when (event.action) {
            KeyEvent.ACTION_DOWN -> {
                // This reacts only on ACTION_DOWN, so one key press searches once, and returning
                // true consumes the key.
                if (KeyEvent.KEYCODE_SEARCH == keyCode || KeyEvent.KEYCODE_ENTER == keyCode) {
                    refreshSearch()
                    return true
                }
            }
        }
        return false
    }


    fun refreshSearch() {
        // The reset has to come first, so that page goes from 0 to 1 and the old items are cleared
        // before the new ones are appended.
        resetPaging()
        onLoadMore(swipeRefreshLayout)
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMediaSessionTokenMessage(msg: MediaSessionTokenEvent) {


    }
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onSearchHotWordMessage(msg: SearchHotWordEvent) {
        // Focus is cleared before the keyword is set, and the search runs straight away without a
        // key press, from the first page.
        etSearch.clearFocus()
        etSearch.setText(msg.keyword)
        refreshSearch()
    }

    override fun onPlayerVisibilityChanged(visibility: Boolean) {
        if (getFloatingDragger() == null) {
            return
        }
        getFloatingDragger()?.hideCloseView()
    }

    override fun onStart() {
        super.onStart()
        registerEventBus()
    }

    fun loadMore(
            activity: BaseActivity, currentPage: Int, key: String, listener: (ArrayList<OnlineBookBean>?) -> Unit
    ) {

        RxHelper.execute({
            val params = ArrayList<KeyValuePair<String, String>>()
            params.add(KeyValuePair("currentPage", "$currentPage"))
            params.add(KeyValuePair("perPage", "20"))
            // A missing category is sent as an empty categoryId.
            params.add(KeyValuePair("categoryId", categoryId ?: ""))
            params.add(KeyValuePair("keywords", key))
            var userInfo = UserBiz.getInstance().getUserInfo()
            if (userInfo != null) {
                // A grade of 0 counts as unset, so the preference parameter is left out. A grade
                // of 3 would send "[preference]grade"="3".
                val grade: String? = if (userInfo.grade == 0) null else "${userInfo.grade}"
                grade?.apply {
                    if (!TextUtils.isEmpty(this))
                        params.add(KeyValuePair("[preference]grade", this))
                }
            }

            val resultEntity = NetResultEntity.parse(
                    HttpRequester.RequestBuilder(activity, AppConfig.searchProductsUrl())
                            .setParameters(params)
                            .setMethod(1).setService("discovery")
                            .execute()
            )

           // All three fields are parsed from the same data string, under the keys "matchWords",
           // "overdueCount" and "products".
           matchWords=GsonHelper.fromJson("matchWords",resultEntity.dataAsString,object :TypeToken<ArrayList<String>>(){})

            // A missing overdueCount becomes 0, which hides the past-issue bar.
            overdueCount = GsonHelper.fromJson(Int::class.java,resultEntity.dataAsString,"overdueCount")?:0
            // A missing products list throws, so the error branch runs and the listener receives
            // null.
            GsonHelper.fromJson("products",resultEntity.dataAsString,object :TypeToken<ArrayList<OnlineBookBean>>(){})
                    ?: throw RxErrorThrowable("AssortSearchBookActivity->loadMore")

        }, RxObserver({ list: ArrayList<OnlineBookBean> ->
            listener.invoke(list)
        }, {
            // updateBookList treats null the same as an empty page, so a failed request ends up
            // showing the "no more" marker or the empty view.
            listener.invoke(null)
        }))


    }

    fun resetPaging() {
        page = 0
        adapter?.clearData()

    }

    override fun onRefresh(layout: CompatSwipeRefreshLayout) {
    }

    override fun onLoadMore(layout: CompatSwipeRefreshLayout) {
        showLoading()
        // The page number is not rolled back on failure, so the next load asks for the following
        // page.
        page++
        overdueCount=0
        loadMore(this, page, etSearch.text.toString(), { t ->
            hideLoading()
            adapter?.apply {
                // Records the query text at the moment the results arrive, for openPastProducts.
                searchKey = "${this@AssortSearchBookActivity.etSearch?.text}"
            }
            tvCount.text= String.format(this@AssortSearchBookActivity.getString(R.string.past_count_str),overdueCount)
            llPast.visibility=if(overdueCount>0){
                View.VISIBLE
            }else{
                View.GONE
            }
            updateBookList(t)
            updateEmptyState()

        })
    }

    /**
     * A non-empty page is appended. An empty or null page means no more results, so the marker
     * item is moved to the end of the list.
     */
    fun updateBookList(bookList: ArrayList<OnlineBookBean>?) {
        if (bookList != null && bookList.size > 0) {
            adapter?.addItems(bookList)
        } else {
            // Move the "no more" marker item: drop it from the end, then append it again unless the list is empty
            val index = adapter!!.itemCount - 1
            // This check only runs when there are at least two items. For example, with items [A,
            // B, marker], index is 2, so the marker is removed and then appended again, giving [A,
            // B, marker].
            if (index > 0) {
                val bean = adapter?.dataList?.get(index)
                if (BookSearchListAdapter.noMoreItemId == bean?.id) {
                    adapter?.dataList?.remove(bean!!)
                    adapter?.notifyItemRemoved(index)
                }
            }

            // The marker is added only when real items exist, so an empty first page leaves
            // itemCount at 0 and updateEmptyState shows the empty view.
            if (adapter == null || adapter!!.itemCount != 0) {
                val onlineBook = OnlineBookBean()
                onlineBook.id = BookSearchListAdapter.noMoreItemId
                adapter?.addItem(onlineBook)
            }
        }

    }


    fun updateEmptyState() {
        adapter?.apply {
            // itemCount includes the marker item, so any loaded page keeps the list visible.
            if (itemCount != 0) {
                emptyView.visibility = View.GONE
                tvCategory.visibility = View.VISIBLE
                swipeRefreshLayout.visibility = View.VISIBLE
                return
            }
        }
        emptyView.visibility = View.VISIBLE
        tvCategory.visibility = View.GONE
        swipeRefreshLayout.visibility = View.GONE


    }

}

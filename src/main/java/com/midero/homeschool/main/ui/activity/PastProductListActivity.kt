/*
 * Shows a paged list of products fetched with overdue set to yes, filtered by the search key and
 * category id passed in the launching intent. onCreate calls init to read the extras and wire the
 * swipe layout and adapter, then refresh resets paging and goes through onLoadMore. onLoadMore
 * increments pageIndex and calls loadPage, which runs the request on an IO thread and hands the
 * parsed list back on the main thread. The callback appends the page, or a no-more marker row,
 * through updateList, then switches between the list and the empty view in updateEmptyState.
 */
package com.midero.homeschool.main.ui.activity

import android.os.Bundle
import android.view.View
import android.view.ViewStub
import android.widget.TextView
import com.google.gson.reflect.TypeToken
import com.midero.homeschool.BaseActivity
import com.midero.homeschool.R
import com.midero.homeschool.main.adapter.BookSearchListAdapter
import com.midero.homeschool.main.bean.OnlineBookBean
import com.midero.homeschool.main.viewmodel.SearchBookViewModel
import com.midero.homeschool.system.AppConfig
import com.midero.homeschool.util.ActivityNavigator
import com.midero.homeschool.util.net.HttpRequester
import com.midero.homeschool.util.net.NetResultEntity
import com.midero.homeschool.view.AdmireListView
import com.midero.homeschool.view.CompatSwipeRefreshLayout
import com.midero.toolkit.util.GsonHelper
import com.midero.toolkit.view.BaseRecyclerView
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class PastProductListActivity : BaseActivity(), CompatSwipeRefreshLayout.OptListener {
    /**
     * Starts at 0 and is incremented before every request, so the first request asks for page 1;
     * resetList puts it back to 0.
     */
    private var pageIndex: Int = 0
    private var admireListView: AdmireListView? = null
    private var adapter: BookSearchListAdapter? = null

    private var searchKey: String? = null
    private var categoryId: String? = null

    override fun onPlayerVisibilityChanged(visible: Boolean) {
        // With a dragger present, the close view is hidden whatever the value of visible.
        if (getFloatingDragger() == null) {
            return
        }
        getFloatingDragger()?.hideCloseView()

    }

    override fun onRefresh(layout: CompatSwipeRefreshLayout) {
    }

    override fun onLoadMore(layout: CompatSwipeRefreshLayout) {
        showLoading()

        pageIndex++
        loadPage(this, pageIndex, searchKey) {
            hideLoading()
            // A null key is passed to the adapter as an empty string.
            adapter!!.setSearchKey(searchKey ?: "")
            updateList(it)
            updateEmptyState()
        }

    }

    /**
     * 内容初始化
     */

    fun init() {
        if (intent.hasExtra("search_key")) {
            searchKey = intent.getStringExtra("search_key")
        }
        if (intent.hasExtra("category_id")) {
            categoryId = intent.getStringExtra("category_id")
        }
        if (intent.hasExtra("category")) {
            val category = intent.getStringExtra("category")
            setPageTitle("往期$category")
        }

        val swipeRefreshLayout = findViewById<CompatSwipeRefreshLayout>(R.id.swipeRefreshLayout)
        // Pull-to-refresh is off, but the layout still reports load-more to this activity through
        // optListener.
        swipeRefreshLayout.isEnabled = false
        swipeRefreshLayout.optListener = this

        admireListView = swipeRefreshLayout.admireListView

        admireListView!!.addItemDecoration(
            BaseRecyclerView.ItemDecorationBuilder(this, 0.5f).withDefaults()
                .build(BaseRecyclerView.getDefaultStyle())
        )

        adapter = BookSearchListAdapter(this)
        admireListView!!.adapter = adapter
        val emptyView = findViewById<ViewStub>(R.id.emptyView)
        // The stub inflates only when updateEmptyState makes it visible, and this listener binds
        // the contact button at that point.
        emptyView.setOnInflateListener { stub, inflated -> onEmptyViewInflated(stub, inflated) }
    }

    private fun onEmptyViewInflated(stub: ViewStub, inflated: View?) {
        if (inflated == null) {
            return
        }
        val contactBtn: TextView? = inflated.findViewById(R.id.contact_customer_service_view)
        if (contactBtn == null) {
            return
        }
        SearchBookViewModel.bindContactCustomerView(contactBtn)
    }

    fun updateList(data: ArrayList<OnlineBookBean>?) {
        // An empty or null page means no more data. For example, with 21 rows whose last row
        // (index 20) is the marker, the marker is removed, the count drops to 20, and a new marker
        // is appended, so exactly one marker remains at the end.
        if (data == null || data.size <= 0) {
            //移除尾部没有更多数据
            val index = adapter!!.itemCount - 1
            // When index is 0, a lone first row is not checked for the marker.
            if (index > 0) {
                val bean = adapter?.getDataList()?.get(index)
                if (BookSearchListAdapter.noMoreItemId == bean?.id) {
                    adapter?.getDataList()?.let { list ->
                        list.remove(bean!!)
                    }
                    adapter?.notifyItemRemoved(index)
                }
            }
            // No marker is added to an empty list, so updateEmptyState can still show the empty
            // view.
            if (adapter!!.itemCount != 0) {
                val mBean = OnlineBookBean()
                mBean.id = BookSearchListAdapter.noMoreItemId
                adapter!!.addItem(mBean)
            }
            return
        }
        adapter?.addItems(data)

    }

    fun updateEmptyState() {
        if (adapter == null || adapter!!.itemCount == 0) {
            val emptyView = findViewById<ViewStub>(R.id.emptyView)
            // Making a ViewStub visible inflates it on first use, which fires the listener set in
            // init.
            emptyView.visibility = View.VISIBLE
            findViewById<CompatSwipeRefreshLayout>(R.id.swipeRefreshLayout).visibility = View.GONE
        } else {
            findViewById<ViewStub>(R.id.emptyView).visibility = View.GONE
            findViewById<CompatSwipeRefreshLayout>(R.id.swipeRefreshLayout).visibility = View.VISIBLE
        }
    }

    fun getAdapter(): BookSearchListAdapter? {
        return adapter
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_past_product_list)

        setPageTitle(getString(R.string.past_str))
        init()
        refresh()
    }

    override fun onStart() {
        super.onStart()
        registerEventBus()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public fun onMediaSessionTokenMessage(msg: media.MediaSessionTokenEvent) {
    }

    fun loadPage(activity: BaseActivity, currentPage: Int, key: String?, listener: (ArrayList<OnlineBookBean>) -> Unit) {
        // The map body runs on the IO scheduler because of subscribeOn, so the blocking execute
        // call stays off the main thread.
        io.reactivex.Observable.just(currentPage)
            .map {
                val params = ArrayList<r6.KeyValuePair<String, String>>()
                params.add(r6.KeyValuePair("currentPage", "" + currentPage))
                // Each page holds 20 items, and null category or key values are sent as empty
                // strings.
                params.add(r6.KeyValuePair("perPage", "" + 20))
                params.add(r6.KeyValuePair("categoryId", categoryId ?: ""))
                params.add(r6.KeyValuePair("keywords", key ?: ""))
                params.add(r6.KeyValuePair("overdue", "yes"))

                val requestBuilder = HttpRequester.RequestBuilder(activity, AppConfig.getProductListUrl())
                val result = requestBuilder.setParameters(params).setMethod(1).setService("discovery").execute()
                val netResult = NetResultEntity.parse(result)

                // The product list is read from the "products" field of the response data.
                GsonHelper.fromJson(
                    "products",
                    netResult.dataAsString,
                    object : TypeToken<ArrayList<OnlineBookBean>>() {})
            }
            .subscribeOn(io.reactivex.schedulers.Schedulers.io())
            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
            .subscribe({ listener(it ?: ArrayList()) }, { listener(ArrayList()) })
    }

    fun resetList() {
        pageIndex = 0
        adapter!!.clearData()
    }

    fun refresh() {
        resetList()
        // Refresh reuses onLoadMore, so the first page goes through the same increment, load and
        // update steps as later pages.
        onLoadMore(findViewById<CompatSwipeRefreshLayout>(R.id.swipeRefreshLayout))
    }

    companion object {
        /**
         * Puts the three strings under the same extra keys that init reads, and passes
         * clozeLastPage = false.
         */
        fun start(activity: BaseActivity, key: String, categoryId: String, category: String) {
            val bundle = Bundle()
            bundle.putString("search_key", key)
            bundle.putString("category_id", categoryId)
            bundle.putString("category", category)
            ActivityNavigator.startActivity(
                activity,
                PastProductListActivity::class.java,
                bundle,
                -1,
                clozeLastPage = false
            )
        }
    }
}

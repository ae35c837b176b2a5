/*
 * Shows a book search screen: the user types a keyword (or a hot-word event fills it in) and
 * presses Enter or Search. The results are then fetched through SearchBookViewModel and shown as a
 * list of mixed rows. The keyword is stored in SearchBookViewModel.searchKeyWord, which is reached
 * through the class rather than an instance, so row holders can read it for highlighting and for
 * the more-results link. Rows reach the activity through EventBus: a tapped book posts
 * SearchBookSelectedEvent, which this activity receives on the main thread after registerEventBus
 * in onStart and opens as a product page. After each result batch, the list and the empty view
 * swap visibility.
 */
package com.midero.homeschool.main.ui.activity

import android.content.res.Resources
import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.Spannable
import android.text.SpannableString
import android.text.TextUtils
import android.text.TextWatcher
import android.text.style.ForegroundColorSpan
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView

import com.midero.homeschool.BaseActivity
import com.midero.homeschool.R
import com.midero.homeschool.base.AbstractItemAdapter
import com.midero.homeschool.base.BaseViewHolder
import com.midero.homeschool.discovery.biz.DiscoveryBiz
import com.midero.homeschool.main.bean.OnlineBookBean
import com.midero.homeschool.main.bean.OnlineBookSearchItemBean
import com.midero.homeschool.main.viewmodel.SearchBookViewModel
import com.midero.homeschool.util.ActivityNavigator
import com.midero.homeschool.view.AdmireImageView
import com.midero.homeschool.view.AdmireListView
import com.midero.homeschool.view.CompatSwipeRefreshLayout
import com.midero.homeschool.view.EditTextWithDel
import com.midero.toolkit.util.KeyboardUtil

import events.SearchBookSelectedEvent
import events.SearchHotWordEvent

import media.MediaSessionTokenEvent

import kotlin.LazyThreadSafetyMode

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * 搜索页
 */
class SearchBookAct : BaseActivity(), CompatSwipeRefreshLayout.OptListener {


    /**
     * Created on first access and kept for the activity's lifetime; ViewModelProviders scopes it
     * to this activity, so every access returns the same instance.
     */
    val searchBookViewModel by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        ViewModelProviders.of(this).get(SearchBookViewModel::class.java)
    }
    private var adapter: SearchBookListAdapter? = null
    lateinit var mBookList: AdmireListView

    companion object {
        fun start(activity: BaseActivity) {
            ActivityNavigator.startActivity(activity, SearchBookAct::class.java, clozeLastPage = false)
        }
    }

    /**
     * Shows the empty view instead of the list when there is no adapter or it holds zero rows; it
     * runs after each search result arrives, so a null or empty result leaves the empty view
     * showing.
     */
    private fun updateEmptyState() {
        if (adapter == null || adapter?.itemCount == 0) {
            findViewById<CompatSwipeRefreshLayout>(R.id.swipeRefreshLayout).visibility = View.GONE
            findViewById<View>(R.id.emptyView).visibility = View.VISIBLE
        } else {
            findViewById<CompatSwipeRefreshLayout>(R.id.swipeRefreshLayout).visibility = View.VISIBLE
            findViewById<View>(R.id.emptyView).visibility = View.GONE
        }
    }

    /**
     * Each row's view type is the item's own type field, and onCreateViewHolder and
     * onBindViewHolder make the same four-way choice. Any type that is not title, more-info or
     * footer is treated as a book row, whose item must carry a non-null onlineBookBean or the !!
     * throws.
     */
    class SearchBookListAdapter : AbstractItemAdapter<OnlineBookSearchItemBean>() {

        override fun getItemViewType(position: Int): Int {
            return items!![position].type
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val itemBean = items!![position]
            if (OnlineBookSearchItemBean.ITEM_TYPE_TITLE == getItemViewType(position)) {
                (holder as CategoryTitleViewHolder).bind(itemBean)
            } else if (OnlineBookSearchItemBean.ITEM_TYPE_MORE_INFO == getItemViewType(position)) {
                (holder as MoreInfoViewHolder).bind(itemBean)
            } else if (OnlineBookSearchItemBean.ITEM_TYPE_FOOTERINFO == getItemViewType(position)) {
                (holder as ContactCustomerViewHolder).bind(itemBean)
            } else {
                val onlineBookBean = items!![position].onlineBookBean
                (holder as BookViewHolder).bind(onlineBookBean!!)
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {

            return if (OnlineBookSearchItemBean.ITEM_TYPE_TITLE == viewType) {
                val tv = LayoutInflater.from(parent.context)
                    .inflate(R.layout.view_item_search_book_category_title, parent, false) as TextView
                CategoryTitleViewHolder(tv)
            } else if (OnlineBookSearchItemBean.ITEM_TYPE_MORE_INFO == viewType) {
                val v = LayoutInflater.from(parent.context)
                    .inflate(R.layout.view_item_search_book_category_footer, parent, false)
                MoreInfoViewHolder(v)
            } else if (OnlineBookSearchItemBean.ITEM_TYPE_FOOTERINFO == viewType) {
                val v = LayoutInflater.from(parent.context)
                    .inflate(R.layout.view_item_search_book_contact_customer, parent, false)
                ContactCustomerViewHolder(v)
            } else {
                val v = LayoutInflater.from(parent.context)
                    .inflate(R.layout.view_item_search_book, parent, false)
                BookViewHolder(v)
            }
        }

    }

    /**
     * Footer row; it ignores its bean and lets SearchBookViewModel.bindContactCustomerView fill
     * the text view, the same call init makes for the page's own contact view.
     */
    class ContactCustomerViewHolder(itemView: View) : BaseViewHolder<OnlineBookSearchItemBean>(itemView) {

        private val contactView = itemView.findViewById<TextView>(R.id.txt_view)

        fun bind(bean: OnlineBookSearchItemBean) {
            SearchBookViewModel.bindContactCustomerView(contactView)
        }

    }

    class MoreInfoViewHolder(itemView: View) : BaseViewHolder<OnlineBookSearchItemBean>(itemView) {

        private val resources: Resources = itemView.context.resources
        private val countView = itemView.findViewById<TextView>(R.id.footer_info_view)
        lateinit var bean: OnlineBookSearchItemBean

        /**
         * Opens the per-category search with the shared keyword and this row's category, turning
         * null values into empty strings; bind must have run first, since reading an unset
         * lateinit bean throws.
         */
        override fun onClick(view: View) {
            val activity = view.context as BaseActivity
            val searchKeyWord = SearchBookViewModel.searchKeyWord ?: ""
            val categoryId = bean.categoryId ?: ""
            val categoryName = bean.categoryName ?: ""
            AssortSearchBookActivity.start(activity, searchKeyWord, categoryId, categoryName)
        }

        fun bind(bean: OnlineBookSearchItemBean) {
            // Clears the previous text first because holders are reused for other rows.
            clearCount()
            this.bean = bean
            val sb = StringBuilder()
                .append(resources.getString(R.string.search_more_count_hint_1_str, bean.count))
            val ss = SpannableString(sb)
            // Colours the number inside the formatted hint, assuming it begins at character index
            // 2; with count 15 the span covers indices 2 up to 4, end exclusive.
            ss.setSpan(ForegroundColorSpan(resources.getColor(R.color.colorAccent)), 2, 2 + bean.count.toString().length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            countView.text = ss
        }

        fun clearCount() {
            countView.text = null
        }

    }

    class CategoryTitleViewHolder(private val nameView: TextView) : BaseViewHolder<OnlineBookSearchItemBean>(nameView) {

        fun bind(bean: OnlineBookSearchItemBean) {
            nameView.text = bean.categoryName
        }

    }

    class BookViewHolder(itemView: View) : BaseViewHolder<OnlineBookBean>(itemView) {

        private val accentColor = itemView.resources.getColor(R.color.colorAccent)
        private val coverView = itemView.findViewById<AdmireImageView>(R.id.book_cover_view)
        private val nameView = itemView.findViewById<TextView>(R.id.book_name_view)
        private val statusView: View = itemView.findViewById(R.id.book_status_view)
        private var bookBean: OnlineBookBean? = null

        init {
            itemView.setBackgroundColor(Color.WHITE)
        }

        /**
         * Posts the bound book for the activity to open; the value is null if reset ran without a
         * following bind.
         */
        override fun onClick(view: View) {
            com.midero.homeschool.util.EventBus.post(SearchBookSelectedEvent(bookBean))
        }

        /**
         * Always calls reset first because RecyclerView reuses holders, so a holder last bound to
         * an offline book would otherwise keep its dimmed, disabled look. The title is required: a
         * null basicInfo or title throws.
         */
        fun bind(bookBean: OnlineBookBean) {
            reset()
            this.bookBean = bookBean
            coverView.setImage(bookBean.basicInfo?.cover)
            val title = bookBean.basicInfo?.title!!
            nameView.text = SearchBookViewModel.highlightKeyword(title, SearchBookViewModel.searchKeyWord, accentColor)
            // Any online value other than STATUS_ONLINE shows the status marker, dims cover and
            // name to half opacity and disables the row view.
            if (OnlineBookBean.STATUS_ONLINE != bookBean.online) {
                statusView.visibility = View.VISIBLE
                coverView.alpha = 0.5f
                nameView.alpha = 0.5f
                itemView.isEnabled = false
            }
        }

        /**
         * Restores every property that bind may change, so bind only needs to set what differs
         * from the online default.
         */
        fun reset() {
            bookBean = null
            coverView.setImageDrawable(null)
            nameView.text = null
            statusView.visibility = View.GONE
            coverView.alpha = 1.0f
            nameView.alpha = 1.0f
            itemView.isEnabled = true
        }

    }

    /**
     * Pull-to-refresh and load-more do nothing here; init also disables the layout.
     */
    override fun onRefresh(layout: CompatSwipeRefreshLayout) {}

    override fun onLoadMore(layout: CompatSwipeRefreshLayout) {}

    @kotlin.Suppress("UNUSED_PARAMETER")
    private fun onEditorKey(v: View, keyCode: Int, event: KeyEvent): Boolean {
        // Only the key-down half of Enter or Search starts a search, so one press doesn't search
        // twice; returning true consumes that event.
        if (event.action == KeyEvent.ACTION_DOWN && (KeyEvent.KEYCODE_SEARCH == keyCode || KeyEvent.KEYCODE_ENTER == keyCode)) {
            refreshSearch()
            return true
        }
        return false
    }

    @kotlin.Suppress("UNUSED_PARAMETER")
    private fun onCancelClick(v: View) {
        goBack()
    }

    override fun onPlayerVisibilityChanged(playing: Boolean) {
        getFloatingDragger()?.hideCloseView()
    }

    @kotlin.Suppress("UNUSED_PARAMETER")
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMediaSessionTokenMessage(msg: MediaSessionTokenEvent) {
        // Forwards the media session token to the floating player view when one exists.
        if (getFloatingDragger() != null) {
            getFloatingDragger()?.setSessionToken(msg.token)
        }
    }



    /**
     * Must run after setContentView because it looks views up by id; onCreate calls it right
     * after. It wires the key listener, installs a fresh adapter, hooks the clear-text handling
     * and binds the page's contact view.
     */
    fun init() {
        findViewById<CompatSwipeRefreshLayout>(R.id.swipeRefreshLayout).isEnabled = false
        findViewById<CompatSwipeRefreshLayout>(R.id.swipeRefreshLayout).setOptListener(this)
        mBookList = findViewById<CompatSwipeRefreshLayout>(R.id.swipeRefreshLayout).admireListView

        findViewById<EditTextWithDel>(R.id.etSearch).hint = this.getString(R.string.search_hint_1_str)
        findViewById<EditTextWithDel>(R.id.etSearch).setOnKeyListener { v, keyCode, event -> onEditorKey(v, keyCode, event) }

        adapter = SearchBookListAdapter()
        mBookList.adapter = adapter
        findViewById<EditTextWithDel>(R.id.etSearch).addTextChangedListener(object : TextWatcher {

            override fun afterTextChanged(s: Editable?) {
                // When the field becomes empty, old results are dropped and both the list and the
                // empty view are hidden, leaving a blank page rather than the no-results state.
                if (TextUtils.isEmpty(findViewById<EditTextWithDel>(R.id.etSearch).text.toString())) {
                    clearSearchResults()
                    val emptyView = findViewById<View>(R.id.emptyView)
                    emptyView?.visibility = View.GONE
                    val swipeRefreshLayout = findViewById<CompatSwipeRefreshLayout>(R.id.swipeRefreshLayout)
                    swipeRefreshLayout?.visibility = View.GONE
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })
        val customerView = findViewById<TextView>(R.id.contact_customer_service_view)
        if (customerView != null) {
            SearchBookViewModel.bindContactCustomerView(customerView)
        }
        findViewById<TextView>(R.id.tvCancel).setOnClickListener { v -> onCancelClick(v) }
    }

    fun showSearchResults(searchBooks: ArrayList<OnlineBookSearchItemBean>?) {
        // A null or empty list adds nothing; results are appended, so callers must clear first, as
        // refreshSearch does.
        if (searchBooks != null && searchBooks.size != 0) {
            adapter?.addAll(searchBooks)
        }
        updateEmptyState()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search2)
        init()
    }

    override fun onGlobalLayoutComplete(rootView: View) {
        super.onGlobalLayoutComplete(rootView)
        // Runs once the layout pass completes, then focuses the search field and opens the
        // keyboard for it.
        findViewById<EditTextWithDel>(R.id.etSearch).requestFocus()
        KeyboardUtil.showKeyboard(findViewById<EditTextWithDel>(R.id.etSearch))
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onSearchBookSelMessage(message: SearchBookSelectedEvent) {
        openBook(message.bean)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onSearchHotWordMessage(msg: SearchHotWordEvent) {
        // Clears focus before filling in the hot word, then searches at once without waiting for a
        // key press.
        findViewById<EditTextWithDel>(R.id.etSearch).clearFocus()
        findViewById<EditTextWithDel>(R.id.etSearch).setText(msg.keyword)
        refreshSearch()
    }

    override fun onStart() {
        super.onStart()
        registerEventBus()
    }

    fun openBook(bean: OnlineBookBean?) {
        if (bean != null) {
            // A null bean is ignored; a missing id becomes an empty string.
            val id = bean.id ?: ""
            DiscoveryBiz.openProductWebPage(this, id, openFrom = bean.categoryType)
        }
    }

    fun clearSearchResults() {
        adapter?.clear()
    }

    fun search() {
        // Stores the keyword in the shared SearchBookViewModel.searchKeyWord before fetching, so
        // rows bound from this result highlight it and the more-info row passes it on.
        SearchBookViewModel.searchKeyWord = findViewById<EditTextWithDel>(R.id.etSearch).text.toString()
        val keyword = SearchBookViewModel.searchKeyWord
        // The callback hides loading and appends the results; a null list leaves the empty view
        // shown.
        searchBookViewModel.searchBooks(this, keyword ?: "") { searchBooks ->
            hideLoading()
            showSearchResults(searchBooks)
        }
    }

    /**
     * Clears first because showSearchResults only appends.
     */
    fun refreshSearch() {
        clearSearchResults()
        search()
    }

}

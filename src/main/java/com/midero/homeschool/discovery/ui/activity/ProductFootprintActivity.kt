/*
 * Loads the footprint list once, when the page is created, under a loading indicator. Each entry's
 * product fills the collection-book adapter, and entries with no product are dropped. If none
 * remain, the empty hint shows instead. A tap reopens the product's web page with its category
 * type.
 */
package com.midero.homeschool.discovery.ui.activity

import android.os.Bundle
import android.view.View
import com.alibaba.android.arouter.facade.annotation.Route
import com.alibaba.android.arouter.launcher.ARouter
import com.midero.homeschool.BaseActivity
import com.midero.homeschool.R
import com.midero.homeschool.discovery.biz.DiscoveryBiz
import com.midero.homeschool.main.adapter.CollectionBookAdapter
import com.midero.homeschool.main.adapter.CollectionBookListViewHolder
import com.midero.homeschool.main.bean.OnlineBookBean
import com.midero.homeschool.util.EmptyViewController
import com.midero.homeschool.view.AdmireListView

/**
 * "My footprints": the products the user viewed recently, newest first as the server sends them.
 * A tap opens the product page again.
 */
@Route(path = "/needLogin/productFootprint", group = "needLogin")
class ProductFootprintActivity : BaseActivity(), CollectionBookListViewHolder.OnCollectionItemListener {

    companion object {
        fun start() {
            // The path matches this class's @Route, so the router resolves it to this page.
            ARouter.getInstance().build("/needLogin/productFootprint").navigation()
        }
    }

    private val adapter = CollectionBookAdapter()
    private var emptyView: EmptyViewController? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_product_footprint)
        setPageTitle(getString(R.string.footprint_str))
        emptyView = EmptyViewController(findViewById(R.id.rlEmpty))
        adapter.setOnItemListener(this)
        findViewById<AdmireListView>(R.id.lvFootprint).adapter = adapter
        loadFootprints()
    }

    private fun loadFootprints() {
        showLoading()
        DiscoveryBiz.instance.loadProductFootprints(this) { list ->
            hideLoading()
            // Cleared on every answer, so rows from an earlier load never stay.
            adapter.clearItems()
            // A null list and a list whose entries all lack products both end up empty. For
            // example, three entries with one null product give two rows.
            val products = list?.mapNotNull { it.product } ?: emptyList()
            if (products.isEmpty()) {
                emptyView?.showEmptyView(getString(R.string.footprint_empty_hint_str), true)
                return@loadProductFootprints
            }
            emptyView?.takeIf { it.isAttached() }?.removeEmptyView()
            products.forEach { adapter.addItem(it) }
        }
    }

    override fun onItemClick(view: View, item: OnlineBookBean) {
        // An item without an id ignores the tap; null goes as the second argument.
        val id = item.id ?: return
        DiscoveryBiz.openProductWebPage(this, id, null, item.categoryType)
    }

    override fun onItemLongClick(view: View, item: OnlineBookBean): Boolean = false
}

/*
 * Shows the books matched to a scanned EAN-13 barcode. start puts the code in the extras under
 * "__DATA". After the first global layout, the activity reads the code back and asks
 * EanBarViewModel to load it. The callback then either shows an empty-state message or rebuilds
 * the adapter's list as header rows (type 0), each followed by its book rows (type 1). Clicking a
 * book row opens that product's web page through DiscoveryBiz.
 */
package com.midero.homeschool.qrcode.ui.activity

import android.os.Bundle
import android.view.View
import android.widget.RelativeLayout
import androidx.lifecycle.ViewModelProviders
import com.midero.homeschool.BaseActivity
import com.midero.homeschool.R
import com.midero.homeschool.discovery.biz.DiscoveryBiz
import com.midero.homeschool.main.bean.OnlineBookBean
import com.midero.homeschool.qrcode.adapter.EanBarScanAdapter
import com.midero.homeschool.qrcode.bean.EanBarResultItem
import com.midero.homeschool.qrcode.bean.EanBarScanResult
import com.midero.homeschool.qrcode.viewmodel.EanBarViewModel
import com.midero.homeschool.util.ActivityNavigator
import com.midero.homeschool.util.EmptyViewController
import com.midero.homeschool.view.AdmireListView

class EanBarScanResultActivity : BaseActivity() {

    /**
     * Created on first access, in onGlobalLayoutComplete, and scoped to this activity.
     */
    val viewModel by lazy {
        ViewModelProviders.of(this).get(EanBarViewModel::class.java)
    }

    private val adapter = EanBarScanAdapter()

    /**
     * Stays null until initView runs from onCreate; the empty-result branch dereferences it with
     * !!, so the load must start after onCreate.
     */
    private var emptyViewHelper: EmptyViewController? = null

    companion object {
        /**
         * 打开扫码结果页面
         */
        fun start(activity: BaseActivity, code: String) {
            val extras = Bundle().apply {
                // This key must match the one read in onGlobalLayoutComplete.
                putString("__DATA", code)
            }
            ActivityNavigator.startActivity(activity, EanBarScanResultActivity::class.java, extras, isAddToHostStack = true)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ean_bar_scan_result)
        setPageTitle("结果")
        initView()
    }

    private fun initView() {
        findViewById<AdmireListView>(R.id.listView).adapter = adapter
        adapter.setOnItemClickListener(object : EanBarScanAdapter.OnItemClickListener {
            override fun onItemClick(view: View, bean: OnlineBookBean) {
                DiscoveryBiz.openProductWebPage(this@EanBarScanResultActivity, bean.id!!, null, bean.categoryType, true)
            }
        })

        emptyViewHelper = EmptyViewController(findViewById<RelativeLayout>(R.id.emptyView))
    }

    override fun onGlobalLayoutComplete(rootView: View) {
        super.onGlobalLayoutComplete(rootView)

        // A missing extra becomes an empty string, and the load still runs with it.
        val code = intent.getStringExtra("__DATA") ?: ""
        // The load starts only after layout, so initView has already attached the adapter and
        // built the empty view.
        viewModel.loadScanResult(code) { result: EanBarScanResult? ->
            if (result == null || result.isEmpty()) {
                synchronized(this@EanBarScanResultActivity) {
                    // Both a null result and an empty result reach this branch.
                    emptyViewHelper!!.showEmptyView("仅支持授权的教辅与商品通过扫码使用哦", true)
                }
            } else {
                /**
                 * 显示结果
                 */
                adapter.getItemList().clear()

                // The list was cleared just above, so a repeated callback replaces rows instead of
                // appending. Each non-empty group adds one header and then one row per book: 2
                // current books and 1 previous book give 5 rows (header, book, book, header,
                // book).
                if (result.currentProducts?.isNotEmpty() == true) {
                    adapter.getItemList().add(EanBarResultItem().apply {
                        this.type = 0
                        this.name = "当期教辅"
                    })
                    result.currentProducts!!.forEach { book ->
                        adapter.getItemList().add(EanBarResultItem().apply {
                            this.type = 1
                            this.book = book
                        })
                    }
                }
                // Previous books always come after current ones; a null or empty list adds neither
                // a header nor rows.
                if (result.previousProducts?.isNotEmpty() == true) {
                    adapter.getItemList().add(EanBarResultItem().apply {
                        this.type = 0
                        this.name = "往期教辅"
                    })
                    result.previousProducts!!.forEach { book ->
                        adapter.getItemList().add(EanBarResultItem().apply {
                            this.type = 1
                            this.book = book
                        })
                    }
                }
                // The item list was changed directly, so the whole list view is refreshed.
                adapter.notifyDataSetChanged()
            }
        }
    }
}

/*
 * Shows the user's purchased products in a three-column grid and opens each one in a screen chosen
 * by its content type. onCreate builds the grid, adapter and empty-view controller once. onResume
 * reloads the list from StudyMaterialViewModel each time the screen returns, so the list stays
 * current. Loaded data goes to showProducts, which shows either the empty hint or the items, and
 * taps come back through the OnBoughtItemListener callbacks.
 */
package com.midero.homeschool.main.ui.activity

import android.os.Bundle
import android.view.View
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.GridLayoutManager
import com.midero.homeschool.BaseActivity
import com.midero.homeschool.R
import com.midero.homeschool.discovery.biz.DiscoveryBiz
import com.midero.homeschool.main.adapter.BoughtBookAdapter
import com.midero.homeschool.main.adapter.BoughtBookGridViewHolder
import com.midero.homeschool.main.bean.BoughtProductInfoBean
import com.midero.homeschool.main.bean.OnlineBookBean
import com.midero.homeschool.main.viewmodel.StudyMaterialViewModel
import com.midero.homeschool.mediaplayer.activity.MicroLessonActivity
import com.midero.homeschool.mediaplayer.activity.PlayMainActivity
import com.midero.homeschool.util.ActivityNavigator
import com.midero.homeschool.util.EmptyViewController
import com.midero.homeschool.util.EventBus
import com.midero.homeschool.util.NoFalshItemAnimator
import com.midero.toolkit.util.dpToPx
import com.midero.toolkit.view.BaseRecyclerView
import event.Event
import kotlinx.android.synthetic.main.activity_bought_list.*

/**
 * @desc 已购产品的列表
 */
@Suppress("DEPRECATION")
class BoughtListActivity :
    BaseActivity(),
    BoughtBookGridViewHolder.OnBoughtItemListener{

    companion object {
        /**
         * Launches through ActivityNavigator with no extras.
         */
        fun start(activity: BaseActivity) {
            ActivityNavigator.startActivity(activity, BoughtListActivity::class.java)
        }
    }

    // Lazy, so the view model is first fetched after the activity exists;
    // ViewModelProviders.of(this) scopes it to this activity.
    private val studyViewModel by lazy {
        ViewModelProviders.of(this).get(StudyMaterialViewModel::class.java)
    }

    // These fields are set in init from onCreate; later code dereferences them with !!, so it must
    // run after onCreate.
    private var layoutManager: GridLayoutManager? = null
    private var adapter: BoughtBookAdapter? = null
    private var emptyView: EmptyViewController? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bought_list)
        setPageTitle(getString(R.string.bought_str))
        init()
    }

    override fun onStart() {
        super.onStart()
        showFloatingView()
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, including the first one right after onCreate, so the list is
        // refetched each time the page becomes visible.
        loadData()
    }

    private fun init() {
        emptyView = EmptyViewController(rlEmpty)
        // The span count of 3 must match the column count given to SpacingItemDecoration below, or
        // the 8 dp spacing will not line up with the columns.
        layoutManager = GridLayoutManager(this, 3)
        adapter = BoughtBookAdapter()
        lvBoughtProduct.setHasFixedSize(true)
        lvBoughtProduct.itemAnimator = NoFalshItemAnimator()
        lvBoughtProduct.layoutManager = layoutManager
        lvBoughtProduct.adapter = adapter
        adapter!!.setOnItemListener(this)
        lvBoughtProduct.addItemDecoration(BaseRecyclerView.SpacingItemDecoration(this, dpToPx(this, 8f), 3))
    }

    fun loadData() {
        // A null bean gives null products, which showProducts treats like an empty list.
        studyViewModel.loadBoughtProducts(this) { bean ->
            showProducts(bean?.products)
        }
    }

    override fun onPlayerVisibilityChanged(visibility: Boolean) {
        // Whatever visibility value is passed, the floating dragger's close view is hidden when a
        // dragger exists.
        if (getFloatingDragger() == null) return
        val dragger = getFloatingDragger()
        dragger?.hideCloseView()
    }

    fun showProducts(products: ArrayList<BoughtProductInfoBean.BoughtItemInfo>?) {
        // Null and empty lists both show the hint; tapping it posts Event(1) and leaves this page.
        if (products == null || products.size == 0) {
            emptyView!!.showEmptyView(getString(R.string.bought_empty_hint_str), true, object : EmptyViewController.ClickAction {
                override fun onClick() {
                    EventBus.post(Event(1))
                    goBack()
                }
            })
        } else {
            // The hint is removed only if it is attached, so a non-empty load clears the empty
            // state left by an earlier load.
            emptyView?.takeIf { it.isAttached() }?.removeEmptyView()
            adapter!!.setItems(products)
        }
    }

    override fun onItemClick(
        view: View,
        item: BoughtProductInfoBean.BoughtItemInfo?
    ) {
        if (item == null) return
        val contentType=item.salesPackContentType
        // Audio opens PlayMainActivity, video opens a third-party player or MicroLessonActivity,
        // and any other type goes to DiscoveryBiz.openPurchasedProduct; the !! calls throw if the
        // product, its id or salesPackType is null.
        when{
            OnlineBookBean.SALESPACKCONTENTTYPE_AUDIO==contentType->PlayMainActivity.start(this, item.product?.id!!)
            OnlineBookBean.SALESPACKCONTENTTYPE_VIDEO==item.salesPackContentType->{
                if (item.isThirdpartyVideo) {
                    DiscoveryBiz.openThirdpartyVideo(this, item)
                    // Returning here keeps a third-party video from also launching
                    // MicroLessonActivity.
                    return
                }
                MicroLessonActivity.launchByProductId(this, item.product?.id!!, item.salesPackType!!)
            }
            else->DiscoveryBiz.openPurchasedProduct(this,item)
        }
    }

    // Returning false leaves the long press unconsumed.
    override fun onItemLongClick(view: View, item: BoughtProductInfoBean.BoughtItemInfo?): Boolean = false
}

/*
 * Shows recently used study material in a three-column grid. The view model fetches the list, and
 * the returned bean's products fill the bought-book adapter; a missing or empty answer clears the
 * grid and shows the empty hint instead. The load repeats on every resume, so coming back from an
 * opened item loads the list again. onItemClick picks the screen to open from the item's content
 * type.
 */
package com.midero.homeschool.discovery.ui.activity

import android.os.Bundle
import android.view.View
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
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

/**
 * The study material the user used recently (opened from the wrong-book page). Taps open an item
 * like the bought list does: audio in the player, video in the lesson screen (or the third-party
 * page), anything else on its purchased page.
 */
class OftenUseBookListActivity : BaseActivity(), BoughtBookGridViewHolder.OnBoughtItemListener {

    companion object {
        fun start(activity: BaseActivity) {
            ActivityNavigator.startActivity(activity, OftenUseBookListActivity::class.java)
        }
    }

    /**
     * Lazy, so the provider is asked only after the activity exists; ViewModelProvider returns the
     * same instance while the activity's scope lives.
     */
    private val studyViewModel by lazy { ViewModelProvider(this).get(StudyMaterialViewModel::class.java) }
    private val adapter = BoughtBookAdapter()
    private var emptyView: EmptyViewController? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_often_use_book_list)
        setPageTitle(getString(R.string.often_use_str))
        // Created once in onCreate and reused by every load on resume.
        emptyView = EmptyViewController(findViewById(R.id.rlEmpty))
        val list = findViewById<RecyclerView>(R.id.lvOftenUse)
        list.layoutManager = GridLayoutManager(this, 3)
        list.adapter = adapter
        adapter.setOnItemListener(this)
    }

    override fun onResume() {
        super.onResume()
        // Runs on each resume, including the first one right after onCreate.
        studyViewModel.loadUsedProducts(this) { bean ->
            val products = bean?.products
            // A null bean, null products and an empty list all take this branch.
            if (products.isNullOrEmpty()) {
                adapter.clearItems()
                emptyView?.showEmptyView(getString(R.string.use_empty_hint_str), true)
            } else {
                // Removal happens only when the controller reports it is attached. A first
                // non-empty load, with no empty hint shown before, skips it.
                emptyView?.takeIf { it.isAttached() }?.removeEmptyView()
                adapter.setItems(products)
            }
        }
    }

    override fun onItemClick(view: View, item: BoughtProductInfoBean.BoughtItemInfo?) {
        // A missing item or product id ignores the tap.
        val productId = item?.product?.id ?: return
        when (item.salesPackContentType) {
            OnlineBookBean.SALESPACKCONTENTTYPE_AUDIO -> PlayMainActivity.start(this, productId)
            // Video items split on the third-party flag, and a null sales pack type is passed on
            // as empty text.
            OnlineBookBean.SALESPACKCONTENTTYPE_VIDEO ->
                if (item.isThirdpartyVideo) DiscoveryBiz.openThirdpartyVideo(this, item)
                else MicroLessonActivity.launchByProductId(this, productId, item.salesPackType ?: "")
            else -> DiscoveryBiz.openPurchasedProduct(this, item)
        }
    }

    /**
     * Long presses are not consumed.
     */
    override fun onItemLongClick(view: View, item: BoughtProductInfoBean.BoughtItemInfo?): Boolean = false
}

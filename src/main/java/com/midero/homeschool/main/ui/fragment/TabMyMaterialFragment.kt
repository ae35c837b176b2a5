/*
 * Shows the study tab: shortcuts to the scanner, the bought list and the favourites, and a
 * three-column grid of recently used products. Each resume schedules a delayed refresh. The
 * refresh goes through StudyMaterialViewModel, and showUsedProducts then either fills the grid or
 * shows the empty hint. A click opens the product by its content type, and a long click offers
 * removing it from the grid. initViews runs in onActivityCreated and must run before any load
 * result arrives, because the adapter is a lateinit set there.
 */
package com.midero.homeschool.main.ui.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.midero.homeschool.BaseActivity
import com.midero.homeschool.R
import com.midero.homeschool.discovery.biz.DiscoveryBiz
import com.midero.homeschool.main.adapter.BoughtBookAdapter
import com.midero.homeschool.main.adapter.BoughtBookGridViewHolder
import com.midero.homeschool.main.bean.BoughtProductInfoBean
import com.midero.homeschool.main.bean.OnlineBookBean
import com.midero.homeschool.main.ui.activity.BoughtListActivity
import com.midero.homeschool.main.ui.activity.CollectionListActivity
import com.midero.homeschool.main.viewmodel.StudyMaterialViewModel
import com.midero.homeschool.mediaplayer.activity.MicroLessonActivity
import com.midero.homeschool.mediaplayer.activity.PlayMainActivity
import com.midero.homeschool.qrcode.ui.activity.ScannerActivity
import com.midero.homeschool.system.EventTracker
import com.midero.homeschool.user.UserBiz
import com.midero.homeschool.user.bean.UserInfo
import com.midero.homeschool.util.EmptyViewController
import com.midero.homeschool.util.EventBus
import com.midero.homeschool.util.NoFalshItemAnimator
import com.midero.homeschool.util.RecyclerViewHelper
import com.midero.homeschool.view.BottomSheetDialog
import com.midero.homeschool.view.CancelBottomSheetItem
import com.midero.toolkit.util.dpToPx
import com.midero.toolkit.view.BaseRecyclerView
import com.midero.toolkit.view.RectangleShadowDrawable
import event.Event

class TabMyMaterialFragment(tabId: Int = 2) : BaseTabFragment(tabId), BoughtBookGridViewHolder.OnBoughtItemListener {
    private var emptyView: EmptyViewController? = null
    /**
     * Created on first use, scoped to this fragment, so repeated loads share one ViewModel.
     */
    private val studyViewModel: StudyMaterialViewModel by lazy { ViewModelProviders.of(this).get(StudyMaterialViewModel::class.java) }
    // Reloads the list only while a user is logged in
    private val refreshRunnable = Runnable { if (UserBiz.getInstance().isLoggedIn()) loadData() }
    private lateinit var gridLayoutManager: GridLayoutManager
    /**
     * Set only in initViews; touching it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var lastUsedAdapter: BoughtBookAdapter

    /**
     * Needs the fragment's view to exist, because every lookup goes through requireView().
     */
    private fun initViews() {
        requireView().findViewById<View>(R.id.llScan).setOnClickListener {
            ScannerActivity.start(this.getBaseActivity())
        }
        requireView().findViewById<View>(R.id.llBought).setOnClickListener {
            BoughtListActivity.start(getBaseActivity())
            EventTracker.track(getBaseActivity(), "study_boughtlist")
        }
        requireView().findViewById<View>(R.id.llCollection).setOnClickListener {
            CollectionListActivity.start(getBaseActivity())
            EventTracker.track(getBaseActivity(), "study_favorite")
        }
        RectangleShadowDrawable.setShadowDrawable(requireView().findViewById(R.id.llBought))
        RectangleShadowDrawable.setShadowDrawable(requireView().findViewById(R.id.llCollection))

        emptyView = EmptyViewController(requireView().findViewById(R.id.rlEmpty))
        // The span count of 3 has to match the 3 passed to the spacing decoration below, or the
        // gaps will not line up with the columns.
        gridLayoutManager = RecyclerViewHelper.FullyGridLayoutManager(context!!, 3)
        val lastUsedList = requireView().findViewById<RecyclerView>(R.id.listUsed)
        lastUsedList.setHasFixedSize(true)
        lastUsedList.setNestedScrollingEnabled(false)
        lastUsedList.setItemAnimator(NoFalshItemAnimator())
        lastUsedList.setLayoutManager(gridLayoutManager)
        lastUsedAdapter = BoughtBookAdapter()
        lastUsedList.setAdapter(lastUsedAdapter)
        lastUsedAdapter.setOnItemListener(this)
        // Spacing is 8dp converted to pixels for this device, spread across 3 columns.
        lastUsedList.addItemDecoration(BaseRecyclerView.SpacingItemDecoration(activity!!, dpToPx(activity!!, 8f), 3))
    }

    /**
     * A null list and an empty list are handled the same way: the empty hint is shown, the adapter
     * is cleared and the grid is hidden. Otherwise the hint is removed only if attached, the grid
     * is shown and the adapter receives the list.
     */
    fun showUsedProducts(list: java.util.ArrayList<BoughtProductInfoBean.BoughtItemInfo>?) {
        if (list == null || list.size == 0) {
            emptyView?.let {
                // The hint's click action posts Event(1) on EventBus.
                it.showEmptyView(activity!!.getString(R.string.use_empty_hint_str), false, UseEmptyHintCallback())
            }
            lastUsedAdapter.clearItems()
            requireView().findViewById<View>(R.id.listUsed).visibility = View.GONE
        } else {
            emptyView?.let {
                if (it.isAttached()) {
                    it.removeEmptyView()
                }
            }
            requireView().findViewById<View>(R.id.listUsed).visibility = View.VISIBLE
            lastUsedAdapter.setItems(list)
        }
    }

    override fun onCreateContentView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_tab_my_material, container, false)
        setRootView(view)
        return getRootView()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        initViews()
    }

    override fun onResume() {
        super.onResume()
        // Removing the pending callback first keeps it to one refresh; resumes at 0s and 0.5s give
        // a single load at about 1.5s.
        handler.removeCallbacks(refreshRunnable)
        handler.postDelayed(refreshRunnable, 1000)
    }

    override fun onUserInfoChanged(userInfo: UserInfo?) {
        // A null userInfo is ignored; any non-null value reloads, without the login check that
        // refreshRunnable makes.
        if (userInfo != null) {
            loadData()
        }
    }

    private fun loadData() {
        // Casting the host activity throws if it is not a BaseActivity. A null result makes
        // it?.products null, which shows the empty hint.
        studyViewModel.loadUsedProducts(activity as BaseActivity) {
            showUsedProducts(it?.products)
        }
    }

    /**
     * Audio opens the player. Video opens either the third-party handler or the micro lesson
     * screen by product id and pack type. Every other type goes through openPurchasedProduct. A null
     * product id or pack type throws here.
     */
    override fun onItemClick(view: View, info: BoughtProductInfoBean.BoughtItemInfo?) {
        // Clicks that carry no item do nothing.
        if (info == null) return
        if (OnlineBookBean.SALESPACKCONTENTTYPE_AUDIO == info.salesPackContentType) {
            PlayMainActivity.start(getBaseActivity(), info.product?.id!!)
        } else if (OnlineBookBean.SALESPACKCONTENTTYPE_VIDEO == info.salesPackContentType) {
            if (info.isThirdpartyVideo) {
                DiscoveryBiz.openThirdpartyVideo(getBaseActivity(), info)
            } else {
                MicroLessonActivity.launchByProductId(getBaseActivity(), info.product?.id!!, info.salesPackType!!)
            }
        } else {
            DiscoveryBiz.openPurchasedProduct(getBaseActivity(), info)
        }
    }

    /**
     * Builds a bottom sheet with a delete item and a cancel item, then shows it.
     */
    override fun onItemLongClick(view: View, info: BoughtProductInfoBean.BoughtItemInfo?): Boolean {
        val dialog = BottomSheetDialog.newInstance(activity as BaseActivity)
        val delete = object : BottomSheetDialog.BottomSheetItem<Any>() {
            override fun onClick(`object`: Any?) {
                dialog.dismiss()
                // The item leaves the adapter before the sales pack request is made. The request's
                // callback is empty, so its result does not change the grid.
                lastUsedAdapter.removeItem(info!!)
                DiscoveryBiz.instance.loadSalesPackEntity(activity as BaseActivity, info?.product?.id!!, info?.salesPackType!!) {

                }
                // When the last item is removed, the grid hides and the empty hint appears, as in
                // showUsedProducts with an empty list.
                if (lastUsedAdapter.itemCount < 1) {
                    requireView().findViewById<View>(R.id.listUsed).visibility = View.GONE
                    emptyView?.let {
                        it.showEmptyView(getString(R.string.use_empty_hint_str), false, DeleteEmptyHintCallback())
                    }
                }
            }
        }
        delete.setText(getString(R.string.delete_from_list))
        dialog.addItem(delete)

        val cancelItem = CancelBottomSheetItem(dialog)
        cancelItem.setText(getString(R.string.cancel))
        dialog.setCancelItem(cancelItem)

        // The sheet is shown under an empty tag through the fragment's FragmentManager, which
        // throws if it is null.
        dialog.show(fragmentManager!!, "")

        // Returns false whether or not the sheet leads to a deletion.
        return false
    }

    /**
     * Both callback classes act the same way, each posting Event(1) on EventBus.
     */
    private class UseEmptyHintCallback : EmptyViewController.ClickAction {

        override fun onClick() {
            EventBus.post(Event(1))
        }
    }

    private class DeleteEmptyHintCallback : EmptyViewController.ClickAction {

        override fun onClick() {
            EventBus.post(Event(1))
        }
    }

}

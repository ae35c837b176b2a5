/*
 * Lists the user's collected products, lets a long press cancel a collection, and shows a one-time
 * guide for that gesture. init wires the adapter and the guide button, then calls loadCollection.
 * loadCollection refills the adapter from scratch through StudyMaterialViewModel and shows either
 * the empty hint or the items plus the guide. The long-press sheet removes an item locally and
 * calls DiscoveryBiz.loadProductUrl with its id. Any result from a started activity triggers a
 * full reload.
 */
package com.midero.homeschool.main.ui.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.lifecycle.ViewModelProviders
import com.midero.homeschool.BaseActivity
import com.midero.homeschool.R
import com.midero.homeschool.discovery.biz.DiscoveryBiz
import com.midero.homeschool.main.adapter.CollectionBookAdapter
import com.midero.homeschool.main.adapter.CollectionBookListViewHolder
import com.midero.homeschool.main.bean.OnlineBookBean
import com.midero.homeschool.main.viewmodel.StudyMaterialViewModel
import com.midero.homeschool.user.UserBiz
import com.midero.homeschool.util.ActivityNavigator
import com.midero.homeschool.util.EmptyViewController
import com.midero.homeschool.util.EventBus
import com.midero.homeschool.view.BottomSheetDialog
import com.midero.homeschool.view.CancelBottomSheetItem
import event.Event
import kotlinx.android.synthetic.main.activity_collection_list.*
import prefs.PreferenceStore

@Suppress("DEPRECATION")
class CollectionListActivity :
    BaseActivity(),
    CollectionBookListViewHolder.OnCollectionItemListener {

    companion object {
        fun start(activity: BaseActivity) {
            ActivityNavigator.startActivity(activity, CollectionListActivity::class.java)
        }
    }

    private val studyViewModel by lazy {
        ViewModelProviders.of(this).get(StudyMaterialViewModel::class.java)
    }


    private var adapter: CollectionBookAdapter? = null
    private var emptyView: EmptyViewController? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_collection_list)
        setPageTitle(getString(R.string.collection_str))
        init()
    }

    private fun init() {
        emptyView = EmptyViewController(rlEmpty)
        adapter = CollectionBookAdapter()
        adapter?.setOnItemListener(this)
        lvProduct.adapter = adapter
        // Stores the guide flag before hiding the guide, so checkCancelGuide never shows it again
        // for this user.
        tvOk.setOnClickListener {
            val user = UserBiz.getInstance().getUserInfo()
            // The key appends the user id: id 42 gives "collection_cancel_guide42", and a null
            // user gives "collection_cancel_guidenull".
            PreferenceStore.put(this, "collection_cancel_guide" + user?.userId, true, "GLOBAL_USER_SETTING")
            rlCancelGuide?.visibility = View.GONE
        }
        loadCollection()
    }

    private fun loadCollection() {
        // Paired with hideLoading at the start of the callback.
        showLoading()
        studyViewModel.loadCollections(this) { products ->
            hideLoading()
            // Clearing first keeps repeated loads, such as those from onActivityResult, from
            // duplicating items.
            adapter!!.clearItems()
            // A null list counts as size 0.
            val size = products?.size ?: 0
            if (size == 0) {
                // Unlike the hint shown after deleting the last item, this one has no click
                // action.
                emptyView!!.showEmptyView(getString(R.string.collection_empty_hint_str), true)
                return@loadCollections
            }
            // An empty hint from an earlier load goes when items come back.
            emptyView!!.removeEmptyView()
            products?.forEach {
                adapter!!.addItem(it)
            }
            // The guide is checked only when there are items to long-press.
            checkCancelGuide()
        }
    }

    private fun checkCancelGuide() {
        val user = UserBiz.getInstance().getUserInfo()
        // Defaults to false when the flag was never stored, so the guide shows.
        val isGuided = PreferenceStore.get(this, "collection_cancel_guide" + user?.userId, false, "GLOBAL_USER_SETTING")
        if (!isGuided) {
            rlCancelGuide!!.visibility = View.VISIBLE
        }
    }

    override fun onItemClick(
        view: View,
        item: OnlineBookBean
    ) {
        // Throws if the item has no id.
        DiscoveryBiz.openProductWebPage(this, item.id!!, null, item.categoryType, true)
    }

    override fun onItemLongClick(view: View, item: OnlineBookBean): Boolean {
        val dialog = BottomSheetDialog.newInstance(this)

        val delItem = object : BottomSheetDialog.BottomSheetItem<Any?>() {
            override fun onClick(data: Any?) {
                dialog.dismiss()
                // The position is looked up by item, and removeItem throws through !! if the
                // adapter is null.
                val index = adapter?.indexOfItem(item)
                adapter?.removeItem(index!!)
                // The callback is empty, so the outcome of this call does not affect the list.
                DiscoveryBiz.instance.loadProductUrl(this@CollectionListActivity, item.id!!) {
                }
                // Once the last item is removed, the empty hint appears; tapping it posts Event(1)
                // and leaves this page.
                if (adapter!!.itemCount < 1) {
                    emptyView!!.showEmptyView(getString(R.string.collection_empty_hint_str), true,
                            object : EmptyViewController.ClickAction {
                                override fun onClick() {
                                    EventBus.post(Event(1))
                                    goBack()
                                }
                            })
                }
            }
        }

        delItem.setText(getString(R.string.collection_cancel))
        dialog.addItem(delItem)


        val cancelItem = CancelBottomSheetItem(dialog)
        cancelItem.setText(getString(R.string.cancel))
        dialog.setCancelItem(cancelItem)

        dialog.show(supportFragmentManager, "")
        // Returning false leaves the long press unconsumed even though the sheet is shown.
        return false
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Reloads regardless of request or result code.
        loadCollection()
    }
}

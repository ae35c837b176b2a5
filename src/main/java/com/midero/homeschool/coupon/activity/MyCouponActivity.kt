/*
 * Lists the user's usable coupons loaded through CouponViewModel, with a count line and a button
 * that opens the expired ones. onCreate runs init, which wires the adapter, the spacing decoration
 * and the button. onGlobalLayoutComplete shows loading and asks the view model for a Coupon. The
 * callback stores the result, then fills the list or shows the empty stub. The button passes that
 * stored coupon to InvalidCouponActivity, so it does nothing until a load has delivered a non-null
 * result.
 */
package com.midero.homeschool.coupon.activity

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.ViewStubCompat
import androidx.lifecycle.ViewModelProviders
import callback.CouponCallback
import com.alibaba.android.arouter.facade.annotation.Route
import com.midero.homeschool.BaseActivity
import com.midero.homeschool.R
import com.midero.homeschool.coupon.adapter.CouponAdapter
import com.midero.homeschool.coupon.bean.Coupon
import com.midero.toolkit.util.ClickBinder
import com.midero.toolkit.view.BaseRecyclerView
import kotlinx.android.synthetic.main.activity_my_coupon.*
import viewmodel.CouponViewModel

@Route(path = "/needLogin/myCoupon", group = "needLogin")
class MyCouponActivity : BaseActivity() {

    /**
     * Created on first access, in onGlobalLayoutComplete, and scoped to this activity by
     * ViewModelProviders.of(this).
     */
    private val couponViewModel: CouponViewModel by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        ViewModelProviders.of(this).get(CouponViewModel::class.java)
    }

    private var adapter: CouponAdapter? = null
    /**
     * The last non-null load result. It stays null until the callback delivers one.
     */
    private var coupon: Coupon? = null

    private var emptyView: View? = null
    internal fun setEmptyView(emptyView: View?) {
        this.emptyView = emptyView;
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_coupon)
        setPageTitle(getString(R.string.discount_str))
        init()
    }

    private fun init(){
        adapter = CouponAdapter()
        couponListView.setAdapter(adapter)
        couponListView.setNestedScrollingEnabled(false)
        couponListView.addItemDecoration(BaseRecyclerView.ItemDecorationBuilder(this, 16f).build(BaseRecyclerView.spaceTop or BaseRecyclerView.spaceBottom))
        ClickBinder.bind(btnSeeInvalidCoupon) {
            // Copied to a local so the null check and the start call see the same value.
            val coupon = coupon
            coupon?.let {
                InvalidCouponActivity.start(it)
            }
        }
    }

    override fun onGlobalLayoutComplete(rootView: View) {
        super.onGlobalLayoutComplete(rootView)
        showLoading()
        couponViewModel.loadCoupon(object : CouponCallback<Coupon> {
            override fun onResult(coupon: Coupon?) {
                // Loading is hidden before the null check, so a null result still clears it. A
                // null result leaves the earlier coupon and list unchanged.
                hideLoading()
                coupon?:return
                this@MyCouponActivity.coupon = coupon
                // effectiveSize is 0 for a null list, so the else branch always has a non-null
                // effective list. For example, 3 usable coupons format the count string with 3 and
                // fill the adapter with those 3.
                if(coupon.effectiveSize() == 0){
                    this@MyCouponActivity.showEmptyView()
                }else{
                    couponListSizeView.text = resources.getString(R.string.my_coupon_size_str, coupon.effectiveSize())
                    adapter?.setItems(coupon.effective!!)

                }
            }
        })
    }

    @SuppressLint("RestrictedApi")
    @Synchronized
    protected fun showEmptyView() {
        // Unlike the expired page, the list itself is hidden as well.
        contentLayoutView.visibility = View.GONE
        couponListView.visibility = View.GONE
        // The stub inflates only once, and later calls reuse the stored view.
        if (this.emptyView == null) {
            val viewStub = findViewById<ViewStubCompat>(R.id.emptyStubView);
            val emptyView = viewStub.inflate()
            setEmptyView(emptyView)
            val textView: TextView = emptyView.findViewById(R.id.txt_view)
            textView.text = getString(R.string.no_valid_coupon_str)
        }
    }

    companion object
}

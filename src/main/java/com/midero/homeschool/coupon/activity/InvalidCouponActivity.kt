/*
 * Shows the expired coupons of a Coupon handed in under the "__DATA" extra, or an empty-state
 * message when there are none. start puts the coupon in a Bundle and navigates to this route
 * through ARouter, and onCreate reads it back. onGlobalLayoutComplete then either binds the
 * adapter and fills it or inflates the empty stub.
 */
package com.midero.homeschool.coupon.activity

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.ViewStubCompat
import com.alibaba.android.arouter.facade.annotation.Route
import com.alibaba.android.arouter.launcher.ARouter
import com.midero.homeschool.BaseActivity
import com.midero.homeschool.R
import com.midero.homeschool.coupon.adapter.InvalidCouponAdapter
import com.midero.homeschool.coupon.bean.Coupon
import com.midero.toolkit.view.BaseRecyclerView
import kotlinx.android.synthetic.main.activity_my_invalid_coupon.*

@Route(path = "/needLogin/myInvalidCoupon", group = "needLogin")
class InvalidCouponActivity: BaseActivity() {

    // Attached to the list only when there are expired coupons to show.
    private val adapter = InvalidCouponAdapter()
    private var coupon: Coupon? = null
    private var emptyView: View? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_invalid_coupon)
        setPageTitle(getString(R.string.my_invalid_coupon_str))
        couponListView.setNestedScrollingEnabled(false)
        couponListView.addItemDecoration(BaseRecyclerView.ItemDecorationBuilder(this
            , 16f).build(BaseRecyclerView.spaceTop or BaseRecyclerView.spaceBottom))
        // Without the extra, coupon stays null, and the page falls through to the empty view.
        if(intent != null && intent.hasExtra("__DATA")){
            coupon = intent.getParcelableExtra("__DATA")
        }
    }

    override fun onGlobalLayoutComplete(rootView: View) {
        super.onGlobalLayoutComplete(rootView)
        // A null coupon and a null or empty expired list all count as 0, so the !! calls below are
        // reached only with a non-empty list. For example, with 2 expired items the list is bound;
        // with a missing extra the empty view shows.
        if((coupon?.expireSize() ?: 0) >0){
            couponListView.setAdapter(adapter)
            adapter.setItems(coupon!!.expired!!)
        }else{
            showEmptyView()
        }
    }

    @SuppressLint("RestrictedApi")
    @Synchronized
    protected fun showEmptyView() {
        // Hides the main content first, so the empty message replaces it rather than sitting
        // beside it.
        contentLayoutView.setVisibility(View.GONE)
        // The stub can be inflated only once, so a repeat call only re-hides the content and keeps
        // the view already stored.
        if(this.emptyView == null) {
            val viewStub = findViewById<ViewStubCompat>(R.id.emptyStubView);
            val emptyView = viewStub.inflate()
            setEmptyView(emptyView)
            val textView:TextView = emptyView.findViewById(R.id.txt_view)
            textView.setText(getString(R.string.no_invalid_coupon_str))
        }
    }

    internal fun setEmptyView(emptyView: View?) {
        this.emptyView = emptyView;
    }

    companion object{

        fun start(coupon: Coupon){
            val bundle = Bundle()
            bundle.putParcelable("__DATA",coupon)

            ARouter.getInstance().build("/needLogin/myInvalidCoupon").with(bundle)
                .navigation()
        }
    }
}

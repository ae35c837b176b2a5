/*
 * Binds each coupon row from the item list. The valid and expired lists share this binding, and
 * isInvalid() is the one switch between them: when true, every row is drawn at half opacity.
 */
package com.midero.homeschool.coupon.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.midero.homeschool.R
import com.midero.homeschool.base.AbstractItemAdapter
import com.midero.homeschool.base.BaseViewHolder
import com.midero.homeschool.coupon.bean.Coupon

/** The valid coupons: value with its unit, title, scope, least cost and expiry date. */
open class CouponAdapter : AbstractItemAdapter<Coupon.CouponInfo>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        BaseViewHolder<Coupon.CouponInfo>(LayoutInflater.from(parent.context).inflate(R.layout.view_item_coupon, parent, false))

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = getItems()[position]
        val view = holder.itemView
        val res = view.resources
        // A null value or unit becomes empty text, so a coupon with value 10 and no unit shows
        // just 10.
        view.findViewById<TextView>(R.id.valueView).text = "${item.cardValue ?: ""}${item.unit ?: ""}"
        view.findViewById<TextView>(R.id.titleView).text = item.cardTitle
        // Scope and least-cost text are joined with two spaces. Either part drops out when null,
        // and with both null the view shows empty text.
        view.findViewById<TextView>(R.id.scopeView).text = listOfNotNull(item.cardUseScope,
            item.cardLeastCost?.let { res.getString(R.string.coupon_least_cost_str, it) }).joinToString("  ")
        view.findViewById<TextView>(R.id.expireView).text = res.getString(R.string.coupon_expire_str, item.expireDate ?: "")
        view.alpha = if (isInvalid()) 0.5f else 1f
    }

    /**
     * Read on every bind, not per item, so a subclass dims all of its rows or none.
     */
    open fun isInvalid() = false
}

/** The expired coupons, dimmed. */
class InvalidCouponAdapter : CouponAdapter() {
    override fun isInvalid() = true
}

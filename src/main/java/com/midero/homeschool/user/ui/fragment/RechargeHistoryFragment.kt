/*
 * Lists recharge orders in the shared deal-history layout. createAdapter supplies
 * RechargeHistoryAdapter, and showOrders hands a bean's orders to it. Each
 * RechargeHistoryViewHolder clears its row, shows the paid amount, content and formatted creation
 * time, and on click either shows a toast or opens the order's detail screen, depending on the
 * order type.
 */
package com.midero.homeschool.user.ui.fragment

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.midero.homeschool.user.bean.RechargeHistoryBean
import com.midero.homeschool.user.ui.activity.RechargeDealDetailAct
import com.midero.homeschool.util.showToastText
import com.midero.toolkit.util.TimeFormatter

class RechargeHistoryFragment : DealHistoryFragment<RechargeHistoryBean, RechargeHistoryBean.Order>() {
    override fun createAdapter(): DealHistoryAdapter<RechargeHistoryBean.Order> {
        return RechargeHistoryAdapter()
    }
    fun showOrders(dataBean: RechargeHistoryBean) {
        // Requires setupList to have assigned adapter and the bean to carry a non-null orders
        // list, otherwise this throws.
        this.adapter!!.setItems(dataBean.orders!!)
    }
    class RechargeHistoryAdapter : DealHistoryAdapter<RechargeHistoryBean.Order>(){
        override fun createViewHolder(itemView: View): DealHistoryViewHolder<RechargeHistoryBean.Order> {
            return RechargeHistoryViewHolder(itemView)
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            // Safe because createViewHolder only returns RechargeHistoryViewHolder instances for
            // this adapter.
            val holder = holder as RechargeHistoryViewHolder
            holder.bind(getItems()!![position])
        }
    }
    class RechargeHistoryViewHolder(itemView: View) : DealHistoryViewHolder<RechargeHistoryBean.Order>(itemView){
        private var item: RechargeHistoryBean.Order? = null

        override fun onClick(view: View) {
            // Orders of type 3 only show a toast and return. Every other type opens
            // RechargeDealDetailAct with the bound order.
            if (3 == item!!.type){
                showToastText(view.context, "H5")
                return
            }
            item?.let { RechargeDealDetailAct.start(it) }
        }
        fun bind(order: RechargeHistoryBean.Order) {
            super.onBind(order)
            this.item = order
            // The amount is prefixed with a currency sign, while the consume list uses a minus
            // sign.
            amountView.text = "￥${order.payMoney}"
            nameView.text = order.content
            timeView.text = TimeFormatter.formatTime(order.createdAt)
        }
    }
}

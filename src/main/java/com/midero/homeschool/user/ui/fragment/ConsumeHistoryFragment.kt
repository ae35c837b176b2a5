/*
 * Lists consumption trades in the shared deal-history layout. createAdapter supplies
 * ConsumeHistoryAdapter, and showTrades hands a bean's trades to it. The adapter casts each holder
 * back to ConsumeHistoryViewHolder, which clears the row, fills it from one trade and opens that
 * trade's detail screen on click.
 */
package com.midero.homeschool.user.ui.fragment

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.midero.homeschool.user.bean.ConsumeHistoryBean
import com.midero.homeschool.user.ui.activity.ConsumeDealDetailAct
import com.midero.toolkit.util.TimeFormatter

class ConsumeHistoryFragment : DealHistoryFragment<ConsumeHistoryBean,ConsumeHistoryBean.TradesBean>() {
    override fun createAdapter(): DealHistoryAdapter<ConsumeHistoryBean.TradesBean> {
        return ConsumeHistoryAdapter()
    }
    fun showTrades(dataBean: ConsumeHistoryBean) {
        // Needs setupList to have run, since adapter is only assigned there, and a non-null trades
        // list; if either is null this line throws.
        this.adapter!!.setItems(dataBean.trades!!)
    }
    class ConsumeHistoryAdapter : DealHistoryAdapter<ConsumeHistoryBean.TradesBean>(){
        override fun createViewHolder(itemView: View): DealHistoryViewHolder<ConsumeHistoryBean.TradesBean> {
            return ConsumeHistoryViewHolder(itemView)
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            // The cast holds because createViewHolder, reached through the base
            // onCreateViewHolder, only ever builds ConsumeHistoryViewHolder.
            val holder = holder as ConsumeHistoryViewHolder
            holder.bind(getItems()!![position])
        }
    }
    class ConsumeHistoryViewHolder(itemView: View) : DealHistoryViewHolder<ConsumeHistoryBean.TradesBean>(itemView){
        /**
         * Kept so onClick knows which trade the row shows; it is null before the first bind, and a
         * click then does nothing.
         */
        private var item: ConsumeHistoryBean.TradesBean? = null
        override fun onClick(view: View) {
            item?.let { ConsumeDealDetailAct.start(it) }

        }
        fun bind(trade: ConsumeHistoryBean.TradesBean) {
            super.onBind(trade)
            this.item = trade
            amountView.text = "-${trade.payCoins}"
            nameView.text = "购买 ${trade.content}"
            timeView.text = TimeFormatter.formatTime(trade.createdAt)
        }
    }
}

/*
 * Base for the deal-history lists, generic over the list's item type D. onCreateContentView
 * inflates the list layout, and setupList adds edge spacing, gets the adapter from the subclass's
 * createAdapter and attaches it to listView. The adapter inflates one shared row layout and leaves
 * building the holder to the subclass. The holder looks up the amount, name and time views, and
 * its onBind clears them before a subclass fills them.
 */
package com.midero.homeschool.user.ui.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.midero.homeschool.BaseFragment
import com.midero.homeschool.R
import com.midero.homeschool.base.AbstractItemAdapter
import com.midero.homeschool.base.BaseViewHolder
import com.midero.homeschool.view.AdmireListView
import com.midero.toolkit.view.BaseRecyclerView

abstract class DealHistoryFragment<T,D> : BaseFragment() {
    override fun onCreateContentView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.view_deal_history_list, container, false)
        // attachToRoot is false, so the root gets its layout params here: full width, with the
        // height wrapping the list.
        val params = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        setRootView(view)
        getRootView().layoutParams = params
        return getRootView()
    }

    /**
     * Only setupList assigns this. Subclasses read it to push items, so it stays null until the
     * list is set up.
     */
    var adapter: DealHistoryAdapter<D>? = null
        private set

    protected abstract fun createAdapter(): DealHistoryAdapter<D>

    override fun setupList() {
        super.setupList()
        // Adds a 15f spacing decoration on the start and end edges before the adapter is attached.
        requireView().findViewById<AdmireListView>(R.id.listView).addItemDecoration(BaseRecyclerView.ItemDecorationBuilder(requireContext(), 15f).build(BaseRecyclerView.startEdge() or BaseRecyclerView.endEdge()))
        adapter = createAdapter()
        requireView().findViewById<AdmireListView>(R.id.listView).setAdapter(adapter)
    }
    abstract class DealHistoryAdapter<T> : AbstractItemAdapter<T>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            // Every subclass shares this row layout; only the choice of holder is left to
            // createViewHolder.
            val view = LayoutInflater.from(parent.context).inflate(R.layout.my_account_deal_history_item, parent, false)
            return createViewHolder(view)
        }
        abstract fun createViewHolder(itemView: View): DealHistoryViewHolder<T>
    }
    open class DealHistoryViewHolder<T>(itemView: View) : BaseViewHolder<T>(itemView){
        val amountView = itemView.findViewById<TextView>(R.id.sum_consumption_view)
        val nameView = itemView.findViewById<TextView>(R.id.name_view)
        val timeView = itemView.findViewById<TextView>(R.id.time_view)
        /**
         * Subclass bind methods call this first, so a recycled row never keeps the previous item's
         * text in a field they leave unset.
         */
        open fun onBind(item: T) {
            clearViews()
        }

        open fun clearViews() {
            amountView.text = null
            nameView.text = null
            timeView.text = null
        }
    }
}

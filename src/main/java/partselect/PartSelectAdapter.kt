/*
 * Shows PartBean paragraphs as rows of text with a check box. setData replaces the list; a row tap
 * flips that item's checked flag, updates its box and reports the position and new state to the
 * listener; setAllChecked changes every item without telling the listener and rebinds all rows.
 */
package partselect

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.midero.homeschool.BaseActivity
import com.midero.homeschool.R
import com.midero.homeschool.base.bindView
import com.midero.homeschool.recite.model.PartBean

/** The paragraphs of a text as a checkable list; a tap toggles one and tells the listener. */
class PartSelectAdapter(private val activity: BaseActivity) : RecyclerView.Adapter<PartSelectAdapter.Holder>() {
    interface OnItemCheckListener {
        fun onCheckChanged(pos: Int, selected: Boolean)
    }

    private var items: List<PartBean> = emptyList()
    private var listener: OnItemCheckListener? = null

    /**
     * Keeps the passed list itself, so the caller's list and the adapter share the same items and
     * their checked flags.
     */
    fun setData(list: ArrayList<PartBean>) {
        items = list
        notifyDataSetChanged()
    }

    fun setOnItemCheckListener(listener: OnItemCheckListener) {
        this.listener = listener
    }

    /** Checks or clears every paragraph without telling the listener. */
    fun setAllChecked(checked: Boolean) {
        items.forEach { it.checked = checked }
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
        Holder(LayoutInflater.from(activity).inflate(R.layout.item_part_select, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val item = items[position]
        holder.content.text = item.content
        holder.check.isChecked = item.checked
        // The click uses the position given at bind time; the flag is stored on the item, so a row
        // bound again later shows the toggled state.
        holder.itemView.setOnClickListener {
            items[position].checked = !items[position].checked
            holder.check.isChecked = items[position].checked
            listener?.onCheckChanged(position, items[position].checked)
        }
    }

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val content: TextView by bindView(R.id.tvContent)
        val check: CheckBox by bindView(R.id.cbPart)
    }
}

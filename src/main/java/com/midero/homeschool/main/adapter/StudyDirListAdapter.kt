/*
 * Uses each bean's type as the view type but inflates the same text row for all of them.
 * DirListRows.bind then sets the look: bold for type 65536 headings, accent colour and selected
 * state for the current row. Only rows of other types get a click handler, which posts the chapter
 * on the event bus. Headings have theirs cleared, so a reused holder keeps none.
 */
package com.midero.homeschool.main.adapter

import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.midero.homeschool.R
import com.midero.homeschool.main.bean.StudyDirAdapterBean
import com.midero.homeschool.util.EventBus
import events.StudyDirSelEvent

/**
 * Rows of the study-plan board (type 65536 = level-1 heading, 131072 = chapter); the current one is
 * highlighted. A chapter row posts StudyDirSelEvent.
 */
class StudyDirListAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Public and mutable. Whoever fills it must notify the adapter.
     */
    val dataList: MutableList<StudyDirAdapterBean> = ArrayList()

    override fun getItemCount() = dataList.size

    override fun getItemViewType(position: Int) = dataList[position].type

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        object : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.view_item_dir, parent, false)) {}

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val bean = dataList[position]
        DirListRows.bind(holder.itemView as TextView, bean.chapter.name, bean.type == 65536, bean.selected, null, true)
        holder.itemView.setOnClickListener(if (bean.type == 65536) null else View.OnClickListener { EventBus.post(StudyDirSelEvent(bean.chapter)) })
    }
}

/** The look of a board row, shared by the study-plan and catalog boards. */
object DirListRows {
    fun bind(view: TextView, name: String?, heading: Boolean, current: Boolean, flag: String?, enabled: Boolean) {
        // A flag is appended after two spaces. For example, name Unit 1 with flag New shows as
        // "Unit 1  New".
        view.text = if (flag == null) name else "$name  $flag"
        view.setTypeface(null, if (heading) Typeface.BOLD else Typeface.NORMAL)
        view.setTextColor(view.resources.getColor(if (current) R.color.colorAccent else R.color.font_color_tertiary))
        view.isSelected = current
        view.isEnabled = enabled
        // Disabled rows are drawn at half opacity.
        view.alpha = if (enabled) 1f else 0.5f
    }
}

// Stand-in for the kizitonwose CalendarView library (not served): a vertical list of months, each a header
// (cv_monthHeaderResource) over a seven-column grid of day cells (cv_dayViewResource), bound by the
// monthHeaderBinder and dayBinder. notifyCalendarChanged() redraws the cells, scrollToMonth(month) scrolls to a month.
package com.kizitonwose.calendarview

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.kizitonwose.calendarview.model.CalendarDay
import com.kizitonwose.calendarview.model.CalendarMonth
import com.kizitonwose.calendarview.model.DayOwner
import com.kizitonwose.calendarview.ui.DayBinder
import com.kizitonwose.calendarview.ui.MonthHeaderBinder
import com.kizitonwose.calendarview.ui.ViewContainer
import com.midero.homeschool.R
import org.threeten.bp.DayOfWeek
import org.threeten.bp.YearMonth

/**
 * Unlike the real library, every bind drops the old week rows, inflates new day cells and calls
 * dayBinder.create for each one, instead of creating each cell's container once and afterwards
 * only rebinding it.
 */
class CalendarView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : RecyclerView(context, attrs) {
    var dayBinder: DayBinder<*>? = null
        set(value) { field = value; notifyCalendarChanged() }
    var monthHeaderBinder: MonthHeaderBinder<*>? = null
        set(value) { field = value; notifyCalendarChanged() }
    private val dayViewResource: Int
    private val monthHeaderResource: Int
    private var months: List<CalendarMonth> = emptyList()

    init {
        val a = context.obtainStyledAttributes(attrs, R.styleable.CalendarView)
        dayViewResource = a.getResourceId(R.styleable.CalendarView_cv_dayViewResource, 0)
        monthHeaderResource = a.getResourceId(R.styleable.CalendarView_cv_monthHeaderResource, 0)
        a.recycle()
        layoutManager = LinearLayoutManager(context)
        adapter = MonthAdapter()
    }

    /** The months from [start] to [end]; weeks run in the order of [daysOfWeek]. */
    fun setup(start: YearMonth, end: YearMonth, daysOfWeek: List<DayOfWeek>) {
        val list = ArrayList<CalendarMonth>()
        var ym = start
        while (!ym.isAfter(end)) {
            var date = ym.atDay(1)
            // Only the first entry of daysOfWeek is used, as the day each week starts on; the real
            // library's setup takes that single first DayOfWeek.
            while (date.dayOfWeek != daysOfWeek[0]) date = date.minusDays(1)
            val weeks = ArrayList<List<CalendarDay>>()
            while (weeks.isEmpty() || YearMonth.from(date) == ym) {
                weeks += (0 until 7).map { i ->
                    val d = date.plusDays(i.toLong())
                    val owner = YearMonth.from(d).let { if (it == ym) DayOwner.THIS_MONTH else if (it.isBefore(ym)) DayOwner.PREVIOUS_MONTH else DayOwner.NEXT_MONTH }
                    CalendarDay(d, owner)
                }
                date = date.plusDays(7)
            }
            list += CalendarMonth(ym, weeks)
            ym = ym.plusMonths(1)
        }
        months = list
        notifyCalendarChanged()
    }

    fun notifyCalendarChanged() {
        adapter?.notifyDataSetChanged()
    }

    fun scrollToMonth(month: YearMonth) {
        val i = months.indexOfFirst { it.yearMonth == month }
        if (i >= 0) scrollToPosition(i)
    }

    private inner class MonthHolder(val box: LinearLayout) : ViewHolder(box) {
        val header: View = LayoutInflater.from(context).inflate(monthHeaderResource, box, false).also { box.addView(it) }
        var headerContainer: ViewContainer? = null
    }

    @Suppress("UNCHECKED_CAST")
    private inner class MonthAdapter : Adapter<MonthHolder>() {
        override fun getItemCount() = months.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MonthHolder {
            val box = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
            box.layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
            return MonthHolder(box)
        }

        override fun onBindViewHolder(holder: MonthHolder, position: Int) {
            val month = months[position]
            (monthHeaderBinder as MonthHeaderBinder<ViewContainer>?)?.let { binder ->
                val container = holder.headerContainer ?: binder.create(holder.header).also { holder.headerContainer = it }
                binder.bind(container, month)
            }
            val binder = dayBinder as DayBinder<ViewContainer>? ?: return
            while (holder.box.childCount > 1) holder.box.removeViewAt(1)
            for (week in month.weekDays) {
                val row = LinearLayout(context)
                for (day in week) {
                    val cell = LayoutInflater.from(context).inflate(dayViewResource, row, false)
                    row.addView(cell, LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
                    binder.bind(binder.create(cell), day)
                }
                holder.box.addView(row)
            }
        }
    }
}

/*
 * A bottom-sheet style dialog that lets the user pick an inclusive date range, no later than
 * today, on a scrolling month calendar and reports it through DateRangeListener. Day taps go to
 * onDayClick, which updates startDate and endDate. It then makes the calendar rebind every day
 * cell, so the day binder repaints from the same two fields. updateSelectionViews then refreshes
 * the title, the day count and the confirm button. Confirm sends both dates as epoch milliseconds
 * at midnight in a fixed +8 offset, while the back icon sends 0 and 0.
 */
package com.midero.homeschool.main.ui.fragment

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.kizitonwose.calendarview.CalendarView
import com.kizitonwose.calendarview.model.CalendarDay
import com.kizitonwose.calendarview.model.CalendarMonth
import com.kizitonwose.calendarview.model.DayOwner
import com.kizitonwose.calendarview.ui.DayBinder
import com.kizitonwose.calendarview.ui.MonthHeaderBinder
import com.kizitonwose.calendarview.ui.ViewContainer
import com.midero.homeschool.R
import com.midero.toolkit.util.dpToPx
import org.threeten.bp.LocalDate
import org.threeten.bp.YearMonth
import org.threeten.bp.ZoneId
import org.threeten.bp.format.DateTimeFormatter
import org.threeten.bp.temporal.ChronoUnit
import util.getWeekDays
import util.hide
import util.setTextColorRes

class DateSelectDialogFragment : DialogFragment() {

    /**
     * Called with start and end in epoch milliseconds; onClearClick passes 0 for both.
     */
    interface DateRangeListener {
        fun onRangeSelected(start: Long, end: Long)
    }

    inner class ThemedDialog(context: Context) : Dialog(context, R.style.Theme_dialog)

    lateinit var rootView: View

    private var startDate: LocalDate? = null
    private var endDate: LocalDate? = null
    /**
     * Captured once when the fragment is created, so the "not after today" limit does not move
     * while the dialog stays open past midnight.
     */
    private val today = LocalDate.now()
    var listener: DateRangeListener? = null
    private val selTxtColor by lazy {
        Color.parseColor(
            "#FF5E49"
        )
    }
    private val monthTitleFormatter = DateTimeFormatter.ofPattern("EEE'\n'd MMM")

    /**
     * Derives the header from the two selection fields, so it must run after every change to them,
     * as onDayClick and onViewCreated do.
     */
    private fun updateSelectionViews() {
        requireView().apply {
            val start = startDate
            val end = endDate
            if (start == null) {
                findViewById<TextView>(R.id.tvTitle).setText(R.string.select_start_date)
                findViewById<TextView>(R.id.tvDateCount).text = "已选  0  天"
            } else {
                if (end == null) {
                    findViewById<TextView>(R.id.tvTitle).setText(R.string.select_end_date)
                    findViewById<TextView>(R.id.tvDateCount).text = "已选  0  天"
                } else {
                    // The count is inclusive: a range from 3 June to 5 June gives 2 days between
                    // plus 1, so it shows 3.
                    val day = ChronoUnit.DAYS.between(start, end) +1
                    val txt = "已选  $day  天"
                    val ssb = SpannableStringBuilder(txt)
                    // For "已选  3  天", which has length 8, the span covers indices 2 to 7, so it
                    // colours the padding spaces and the digits but not the last character.
                    ssb.setSpan(
                        ForegroundColorSpan(Color.parseColor("#F49F45")), 2, txt.length - 1,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                    findViewById<TextView>(R.id.tvDateCount).text = ssb
                    val f = DateTimeFormatter.ofPattern("MM.dd")
                    findViewById<TextView>(R.id.tvTitle).text =
                        "${f.format(start)}~${f.format(end)}"
                }
            }
            // Confirm is only tappable once both ends are chosen, which keeps onConfirmClick from
            // sending a half-filled range from this button.
            findViewById<TextView>(R.id.btnOk).isEnabled =
                startDate != null && endDate != null
        }
    }


    /**
     * The calendar reuses these containers, so the click listener reads the day currently assigned
     * to the holder rather than one captured at creation.
     */
    inner class DayViewHolder(view: View) : ViewContainer(view) {
        val dayText: TextView = view.findViewById(R.id.dayText)
        val roundBgView: View = view.findViewById(R.id.roundBgView)
        lateinit var day: CalendarDay // Will be set when this container is bound.

        init {
            view.setOnClickListener { onDayClick(this, it) }
        }
    }

    /**
     * With no start, only dates up to today can become the start. With a start and no end, a date
     * on or after it becomes the end if it is not after today. Any other tap on a date not after
     * today starts a new range and clears the end.
     */
    private fun onDayClick(holder: DayViewHolder, it: View) {
        // If the start itself is tapped while no end is set, it passes the date >= start test and
        // becomes a one-day range. A tap after today in that state changes nothing.
        val date = holder.day.date
        val start = startDate
        if (start != null) {
            if (date >= start && endDate == null) {
                if (date <= today) endDate = date
            } else if (!date.isAfter(today)) {
                startDate = date
                endDate = null
            }
        } else if (!date.isAfter(today)) {
            startDate = date
        }
        // Rebinding all visible cells is needed because the highlight of every day depends on both
        // fields, not only on the tapped cell.
        requireView().findViewById<CalendarView>(R.id.calendarView).notifyCalendarChanged()
        updateSelectionViews()
    }

    inner class MonthViewHolder(view: View) : ViewContainer(view) {
        val monthText: TextView = view.findViewById(R.id.monthText)
        val yearText: TextView = view.findViewById(R.id.yearText)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // This is the dialog that onStart later sizes, dims and anchors to the bottom of the
        // screen.
        return ThemedDialog(activity!!)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        rootView = inflater.inflate(R.layout.layout_date_select, container, false)
        // The feature request has to come before the dialog shows its content; this runs while the
        // view is being created.
        dialog?.requestWindowFeature(Window.FEATURE_NO_TITLE)
        return rootView
    }

    override fun onStart() {
        super.onStart()
        val window: Window? = dialog?.window
        val params: WindowManager.LayoutParams? = window?.attributes
        // A light dim behind the sheet. The attributes are written back so the change takes
        // effect.
        params?.dimAmount = 0.3f
        window?.attributes = params
        window?.setGravity(Gravity.BOTTOM)
        val metrics = DisplayMetrics()
        activity?.windowManager?.defaultDisplay?.getMetrics(metrics)
        // 横向全屏
        dialog?.window!!.setLayout(
            WindowManager.LayoutParams.MATCH_PARENT, dpToPx(activity!!, 560f)
        )
        // Only the back icon or the confirm button close the dialog by touch.
        dialog?.setCanceledOnTouchOutside(false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val daysOfWeek = getWeekDays()
        val currentMonth = YearMonth.now()
        requireView().findViewById<CalendarView>(R.id.calendarView)
            .setup(YearMonth.of(2019, 6), currentMonth, daysOfWeek.toList())
        requireView().findViewById<CalendarView>(R.id.calendarView).scrollToMonth(currentMonth)
        requireView().findViewById<CalendarView>(R.id.calendarView).dayBinder =
            object : DayBinder<DayViewHolder> {
                override fun bind(container: DayViewHolder, day: CalendarDay) {
                    container.day = day
                    val textView = container.dayText
                    val roundBgView = container.roundBgView
                    val start = startDate
                    val end = endDate
                    // Each reused cell is cleared first. Otherwise text or a range background from
                    // a previously bound day would stay visible.
                    textView.text = null
                    textView.background = null
                    roundBgView.hide()
                    if (day.owner == DayOwner.THIS_MONTH) {
                        textView.text = day.day.toString()
                        // Future dates of this month keep their number but use the muted colour
                        // and never get selection styling.
                        if (day.date.isAfter(today)) {
                            textView.setTextColorRes(R.color.font_color_fourth)
                        } else {
                            if (start == day.date && endDate == null) {
                                textView.setTextColor(selTxtColor)
                                textView.setBackgroundResource(R.drawable.date_single_selected_bg)
                            } else if (day.date == start && day.date == end) {
                                textView.setTextColor(selTxtColor)
                                textView.setBackgroundResource(R.drawable.date_single_selected_bg)
                            } else if (day.date == start && day.date != end) {
                                textView.setTextColor(selTxtColor)
                                textView.setBackgroundResource(R.drawable.continuous_selected_bg_start)
                            } else if (start != null && end != null && day.date > start && day.date < end) {
                                textView.setTextColorRes(R.color.black)
                                textView.setBackgroundResource(R.drawable.continuous_selected_bg_middle)
                            } else if (day.date == end && day.date != start) {
                                textView.setTextColor(selTxtColor)
                                textView.setBackgroundResource(R.drawable.continuous_selected_bg_end)
                            } else if (day.date == today) {
                                textView.setTextColorRes(R.color.black)
                            } else {
                                textView.setTextColorRes(R.color.black)
                            }
                        }
                    } else {//本月以外的日期：落在选中区间内时铺中间段背景
                        if (start != null && end != null) {
                            if (day.date.isAfter(today)) return
                            // Only the month numbers are compared here. Example: for 28 May to 3
                            // June in the June grid, the May in-dates match the start's month
                            // while the end is in June, so they are filled. The third clause fills
                            // spill-over days from months that lie wholly inside the range.
                            if (day.owner == DayOwner.PREVIOUS_MONTH && (start.monthValue == day.date.monthValue && end.monthValue != day.date.monthValue)
                                || (day.owner == DayOwner.NEXT_MONTH && start.monthValue != day.date.monthValue && end.monthValue == day.date.monthValue)
                                || (start < day.date && end > day.date && start.monthValue != day.date.monthValue && end.monthValue != day.date.monthValue)
                            ) {
                                textView.setBackgroundResource(R.drawable.continuous_selected_bg_middle)
                            }
                        }
                    }
                }

                override fun create(view: View): DayViewHolder = DayViewHolder(view)
            }
        requireView().findViewById<CalendarView>(R.id.calendarView).monthHeaderBinder =
            object : MonthHeaderBinder<MonthViewHolder> {
                override fun bind(container: MonthViewHolder, month: CalendarMonth) {
                    // Shows the month number followed by "月", for example "6月".
                    container.monthText.text = "${month.yearMonth.month.value}月"
                    container.yearText.text = month.year.toString()
                }

                override fun create(view: View): MonthViewHolder = MonthViewHolder(view)
            }

        requireView().findViewById<TextView>(R.id.btnOk).setOnClickListener {
            onConfirmClick(it)
        }
        requireView().findViewById<ImageView>(R.id.ivBack).setOnClickListener {
            onClearClick(it)
        }
        updateSelectionViews()
    }

    private fun onConfirmClick(it: View) {
        val start = startDate
        // Without a start nothing is reported and the dialog just closes. A missing end would be
        // sent as 0.
        if (start != null) {
            // 东八区当天零点的毫秒时间戳
            val startL = start?.atStartOfDay(
                ZoneId.of("+8")
            )?.toInstant()?.toEpochMilli()
            val endL = endDate?.atStartOfDay(
                ZoneId.of("+8")
            )?.toInstant()?.toEpochMilli()
            listener?.onRangeSelected(startL ?: 0L, endL ?: 0L)
        }
        dismiss()
    }

    private fun onClearClick(it: View) {
        // Zero for both ends tells the listener the selection was cleared, and any picked dates
        // are discarded.
        listener?.onRangeSelected(0, 0)
        dismiss()
    }
}

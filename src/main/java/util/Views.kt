/*
 * Small view and calendar helpers: hiding a view so it takes no space, setting text color from a
 * color resource, and the seven weekdays ordered from the default locale's first day.
 */
package util

import android.view.View
import android.widget.TextView
import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat
import org.threeten.bp.DayOfWeek
import org.threeten.bp.temporal.WeekFields
import java.util.Locale

fun View.hide() {
    visibility = View.GONE
}

fun TextView.setTextColorRes(@ColorRes color: Int) = setTextColor(ContextCompat.getColor(context, color))

/** The seven days of a week, from the locale's first day. */
fun getWeekDays(): Array<DayOfWeek> {
    val first = WeekFields.of(Locale.getDefault()).firstDayOfWeek
    // DayOfWeek.plus wraps past Sunday, so a Monday start yields Monday through Sunday.
    return Array(7) { first.plus(it.toLong()) }
}

/*
 * Exercises SelectDialogView in single-select and multi-select modes inside a Robolectric
 * AboutActivity, opened both through GradeSubjectDialogs.showGradeDialog and through
 * SelectDialogView.create. Every listener callback is recorded in selected or counted in
 * dismissed, so the tests can check what was reported and how often. Rows are reached through the
 * dialog's RecyclerView by adapter position, so the main looper has to be idled after show and
 * after each scroll before item is used. Other tests cover a row recycled out of view and a dialog
 * left behind when the activity is recreated.
 */
package com.midero.homeschool.view

import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.CheckBox
import androidx.recyclerview.widget.RecyclerView
import com.midero.homeschool.R
import com.midero.homeschool.main.ui.activity.AboutActivity
import com.midero.homeschool.user.GradeSubjectDialogs
import com.midero.toolkit.view.BaseRecyclerView.SelectOption
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SelectDialogViewTest {
    /**
     * Built when the test class is instantiated, so each test gets its own activity and fragment
     * manager.
     */
    private val activity = Robolectric.buildActivity(AboutActivity::class.java).setup().get()
    private val selected = ArrayList<SelectOption<String, Boolean>?>()
    private var dismissed = 0
    private val listener = object : SelectDialogView.SelectDialogListener() {
        override fun onDismiss(dialog: DialogInterface) { dismissed++ }
        override fun onSelect(option: SelectOption<String, Boolean>?) { selected.add(option) }
        // Multi-select results go into the same list as single picks. The !! makes a null list
        // fail the test.
        override fun onMultiSelect(options: ArrayList<SelectOption<String, Boolean>>?) { selected.addAll(options!!) }
    }

    /**
     * Runs every queued main-looper task, such as fragment transactions and RecyclerView layout
     * passes.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun item(dialog: SelectDialogView, pos: Int) =
        dialog.rootView.findViewById<RecyclerView>(R.id.lvOptions).findViewHolderForAdapterPosition(pos)!!.itemView as CheckBox

    @Test
    fun singleSelectReportsPickUnchecksPreviousAndDismisses() {
        // The preset value 3 shows as checked at position 2, and the click on position 5 reports
        // id 6, so each grade id here is one more than its row position.
        val dialog = GradeSubjectDialogs.showGradeDialog(activity, 3, selectListener = listener)
        idle()
        assertTrue(item(dialog, 2).isChecked)
        item(dialog, 5).performClick()
        assertEquals(6, selected.single()!!.id)
        assertFalse(item(dialog, 2).isChecked)
        assertTrue(item(dialog, 5).isChecked)
        // The dialog is still attached right after the click and closes after a short delay, which
        // 100 ms of looper time covers.
        assertTrue(dialog.isAdded)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        assertFalse(dialog.isAdded)
        assertEquals(1, dismissed)
        // Dismissing does not report the pick a second time.
        assertEquals(1, selected.size)
    }

    @Test
    fun multiSelectGivesCheckedOnesOnOk() {
        val dialog = SelectDialogView.create(activity)
        dialog.setMultiSelect(true)
        dialog.setOptions(ArrayList((1..4).map { SelectOption<String, Boolean>().apply { id = it; text = "o$it"; this.selected = false } }))
        dialog.setSelectListener(listener)
        dialog.show(activity.supportFragmentManager, null)
        idle()
        val ok = dialog.rootView.findViewById<View>(R.id.btnOk)
        // OK stays disabled while no option is checked.
        assertFalse(ok.isEnabled)
        // Clicks on 0, 2, 3 and then 2 again toggle row 2 back off. That leaves rows 0 and 3, with
        // ids 1 and 4, and nothing is reported before OK is pressed.
        listOf(0, 2, 3, 2).forEach { item(dialog, it).performClick() }
        idle()
        assertTrue(dialog.isAdded && ok.isEnabled && selected.isEmpty())
        ok.performClick()
        idle()
        assertEquals(listOf(1, 4), selected.map { it!!.id })
        assertFalse(dialog.isAdded)
    }

    @Test
    fun pickUnchecksThePreviousOneScrolledOutOfView() {
        val dialog = SelectDialogView.create(activity)
        // Sixty options with only the first preselected, so row 0 is far off screen after
        // scrolling to the end.
        dialog.setOptions(ArrayList((1..60).map { SelectOption<String, Boolean>().apply { id = it; text = "o$it"; this.selected = it == 1 } }))
        dialog.setSelectListener(listener)
        dialog.show(activity.supportFragmentManager, null)
        idle()
        val list = dialog.rootView.findViewById<RecyclerView>(R.id.lvOptions)
        list.scrollToPosition(59)
        idle()
        // Row 0 has no view holder now, so unchecking it on a new pick has to go through the
        // option data, not a bound CheckBox.
        assertNull(list.findViewHolderForAdapterPosition(0))
        item(dialog, 59).performClick()
        assertEquals(60, selected.single()!!.id)
        list.scrollToPosition(0)
        idle()
        // When rebound from the data, row 0 shows as unchecked.
        assertFalse(item(dialog, 0).isChecked)
    }

    @Test
    fun dialogRecreatedByTheSystemCloses() {
        val page = Robolectric.buildActivity(AboutActivity::class.java).setup()
        GradeSubjectDialogs.showGradeDialog(page.get(), 3, selectListener = listener)
        idle()
        // After recreation, no SelectDialogView remains among the new activity's fragments.
        page.recreate()
        idle()
        assertTrue(page.get().supportFragmentManager.fragments.none { it is SelectDialogView })
    }
}

/*
 * A confirmation dialog with a title, a message and two buttons, whose texts and click listeners
 * are set as fields before it is shown, usually through the companion show helper. The texts
 * outlive recreation through a four-entry string array in the saved state, but the listeners do
 * not. onCreateView styles the dialog window, onStart sizes it to the screen width minus a margin,
 * and onViewCreated copies the texts into the views and wires the buttons. Each button dismisses
 * the dialog first and then calls its listener, if one is set.
 */
package com.midero.homeschool.reading.ui.fragment

import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.TextView

import com.midero.homeschool.BaseActivity
import com.midero.homeschool.R

import com.midero.toolkit.util.dpToPx

class ReadCompleteDialogFragment : androidx.fragment.app.DialogFragment() {
    /**
     * Read only once, in onViewCreated, so changing these after the view exists does not update
     * the dialog.
     */
    var title: String? = null
    var message: String? = null
    var positiveText: String? = null
    var negativeText: String? = null

    /**
     * Kept only in memory: after recreation these stay null unless set again, and a button then
     * only dismisses.
     */
    var positiveListener: DialogInterface.OnClickListener? = null
    var negativeListener: DialogInterface.OnClickListener? = null

    companion object {
        fun show(activity: BaseActivity, title: String?, message: String?, positiveText: String, negativeText: String,
                 positiveListener: DialogInterface.OnClickListener,
                 negativeListener: DialogInterface.OnClickListener?) {
            // Returns without showing anything when the activity is already finishing.
            if (activity.isFinishing) {
                return
            }
            val dlg = ReadCompleteDialogFragment()
            dlg.title = title
            dlg.message = message
            dlg.positiveText = positiveText
            dlg.negativeText = negativeText
            dlg.positiveListener = positiveListener
            dlg.negativeListener = negativeListener
            dlg.show(activity.supportFragmentManager, "")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A dialog rebuilt with its activity takes back its texts; the activity hands it the
        // listeners again.
        savedInstanceState?.getStringArray("texts")?.let {
            title = it[0]; message = it[1]; positiveText = it[2]; negativeText = it[3]
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Entry order must match the indices 0 to 3 read back in onCreate; null texts are stored
        // and restored as null.
        outState.putStringArray("texts", arrayOf(title, message, positiveText, negativeText))
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.dialog_read_complete, container, false)
        // A transparent window background leaves only the inflated layout to draw the dialog's
        // look.
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog?.requestWindowFeature(Window.FEATURE_NO_TITLE)
        // Only touches outside are ignored; nothing here turns off cancelling by other means.
        dialog?.setCanceledOnTouchOutside(false)
        return view
    }

    override fun onStart() {
        super.onStart()
        // The dialog window exists by onStart, so the size set here takes effect; the !! throws if
        // there is no dialog.
        val window = dialog!!.window!!
        val params = window.attributes
        window.attributes = params
        window.setGravity(Gravity.CENTER)
        val dm = DisplayMetrics()
        activity?.windowManager?.defaultDisplay?.getMetrics(dm)
        // Width is the screen width minus 72 dp, for example 1080 px minus 216 px at three pixels
        // per dp gives 864 px; height follows the content.
        window.setLayout(dm.widthPixels - dpToPx(requireContext(), 72f), ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<TextView>(R.id.tvTitle).text = title
        view.findViewById<TextView>(R.id.tvMessage).text = message

        view.findViewById<TextView>(R.id.btnPositive).text = positiveText
        view.findViewById<TextView>(R.id.btnNegative).text = negativeText

        view.findViewById<TextView>(R.id.btnPositive).setOnClickListener(this::handlePositiveClick)
        view.findViewById<TextView>(R.id.btnNegative).setOnClickListener(this::handleNegativeClick)
    }

    private fun handlePositiveClick(view: View) {
        // The dialog is dismissed before the listener runs.
        dismiss()
        positiveListener?.onClick(dialog, DialogInterface.BUTTON_POSITIVE)
    }

    private fun handleNegativeClick(view: View) {
        dismiss()
        negativeListener?.onClick(dialog, DialogInterface.BUTTON_NEGATIVE)
    }
}

/*
 * Full-screen dialog that asks the user to confirm an unbind. On every start it wires Cancel to
 * dismiss and OK to notify listener and then dismiss. It also starts a Handler tick chain that
 * keeps OK disabled and shows the seconds left, driven by the shared countdown field. The caller
 * sets listener before showing the dialog to learn about the confirmation.
 */
package com.midero.homeschool.user.ui.fragment

import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.midero.homeschool.R

class UnbindConfirmDialog : DialogFragment() {
    var listener: OnConfirmListener? = null
    /**
     * Starting seconds for the countdown. The handler shows this value, then decrements it, and
     * sets it back to 5 once the count finishes.
     */
    var countdown = 5
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Called in onCreate so the style is in place before the dialog is built.
        setStyle(STYLE_NO_TITLE, android.R.style.Theme_Light_NoTitleBar_Fullscreen);
    }
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.activity_unbind_confirm, container, false)
    }

    // Counts down once per second, keeping the confirm button disabled until it reaches zero
    private val countdownHandler = object : Handler() {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            // Returning without posting again ends the chain while the dialog is hidden. The next
            // onStart starts it again.
            if (!this@UnbindConfirmDialog.isVisible){
                return
            }
            if (countdown > 0){
                // Post-decrement shows the value before lowering it. Starting at 5, the ticks show
                // 5s, 4s, 3s, 2s and 1s, and the sixth tick, at 0, enables OK.
                requireView().findViewById<TextView>(R.id.tvOk).text = getString(R.string.unbind_confirm) + "${countdown-- }s"
                requireView().findViewById<TextView>(R.id.tvOk).isEnabled = false
                sendEmptyMessageDelayed(0, 1000)
            }else{
                requireView().findViewById<TextView>(R.id.tvOk).text = getString(R.string.unbind_confirm)
                requireView().findViewById<TextView>(R.id.tvOk).isEnabled = true
                // Reset so that the next start counts down from 5 again.
                countdown = 5
            }
        }
    }

    override fun onStart() {
        super.onStart()
        requireView().findViewById<TextView>(R.id.tvCancel).setOnClickListener { dismiss() }
        requireView().findViewById<TextView>(R.id.tvOk).setOnClickListener {
            // The listener is told before the dialog dismisses; with no listener, OK only
            // dismisses.
            listener?.onConfirm()
            dismiss()
        }
        // onStart runs on every start, so each start rebinds the buttons and restarts the tick
        // chain, dropping the pending tick of the one before.
        countdownHandler.removeMessages(0)
        countdownHandler.sendEmptyMessage(0)
    }
    interface OnConfirmListener{
        fun onConfirm()
    }

    fun onTick(countdown: Int) {

    }

}

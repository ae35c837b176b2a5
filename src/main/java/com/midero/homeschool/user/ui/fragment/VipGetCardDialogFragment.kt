/*
 * Shows a card dialog with one image and an optional OK button. Callers go through show(), which
 * sets content before handing the dialog to the fragment manager. onViewCreated then reads content
 * to pick the image source and to decide whether OK appears. onOkClicked calls the listener before
 * dismissing the dialog.
 */
package com.midero.homeschool.user.ui.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.midero.homeschool.BaseActivity
import com.midero.homeschool.R
import com.midero.homeschool.base.BaseCardDialogFragment
import com.midero.toolkit.thirdparty.fresco.FrescoImageView

class VipGetCardDialogFragment : BaseCardDialogFragment() {

    /**
     * Holds what the dialog shows; an imageResId of -1 means imageUrl is used instead.
     */
    class DialogContent {
        var imageUrl = ""
        var imageResId = -1
        var confirmListener: OnConfirmListener? = null
    }

    interface OnConfirmListener {
        fun onConfirm()
    }

    /**
     * Set only by show(), before the fragment manager displays the dialog.
     */
    lateinit var content: DialogContent
    override fun getContentView(): View {
        val inflater = LayoutInflater.from(activity)
        // Passes the cardContent container, when the fragment's view exists, so the inflated
        // layout gets matching layout params; attachToRoot false leaves adding the view to the
        // base class.
        return inflater.inflate(
            R.layout.card_dialog_vip_code_tips,
            view?.findViewById(R.id.cardContent),
            false
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Re-created by the system (rotation, process restore) without show(): the content and
        // its listener are gone, so the dialog closes.
        if (!::content.isInitialized) return dismiss()
        if (content.imageResId == -1) {
            view.findViewById<FrescoImageView>(R.id.ivContent).setImage(content.imageUrl)
        } else {
            view.findViewById<FrescoImageView>(R.id.ivContent).setImage(content.imageResId)
        }
        // Without a listener there is nothing to confirm, so OK is hidden.
        if (content.confirmListener != null) {
            view.findViewById<TextView>(R.id.tvOk).visibility = View.VISIBLE
            view.findViewById<TextView>(R.id.tvOk).setOnClickListener {
                onOkClicked(it)
            }
        } else {
            view.findViewById<TextView>(R.id.tvOk).visibility = View.GONE
        }
    }

    private fun onOkClicked(view: View) {
        // The listener runs first, and the dialog is dismissed afterwards.
        content.confirmListener?.onConfirm()
        dismiss()
    }

    companion object {

        fun show(activity: BaseActivity, content: DialogContent) {
            val dialog = VipGetCardDialogFragment()
            dialog.content = content
            dialog.show(activity.supportFragmentManager, "")
        }
    }
}

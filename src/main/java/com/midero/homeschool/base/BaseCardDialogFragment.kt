/*
 * Base full-screen dialog that wraps subclass content in a card with a close button. onCreateView
 * inflates the shared card layout, and onViewCreated adds whatever getContentView returns into the
 * card. onActivityCreated makes the window background transparent and stretches the window to fill
 * the screen. Tapping the close icon runs closeListener, if set, and then dismisses.
 */
package com.midero.homeschool.base

import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import androidx.cardview.widget.CardView
import androidx.fragment.app.DialogFragment
import com.midero.homeschool.R
import kotlinx.android.synthetic.main.activity_base_card_dialog.*

open class BaseCardDialogFragment : DialogFragment() {
    lateinit var rootView: View
    lateinit var cardContentView: CardView
    var closeListener: (() -> Unit)? = null

    // Subclasses override this to supply the card body; null leaves the card empty.
    open fun getContentView(): View? {
        return null
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        var dialog = getDialog()
        if (dialog != null) {
            var window = dialog.window
            // A fully transparent window background lets only the card layout show over the
            // screen.
            window?.setBackgroundDrawable(ColorDrawable(0x00ffffff))
        }

        dialog?.window?.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = LayoutInflater.from(activity).inflate(R.layout.activity_base_card_dialog, container, false)
        // Requested here because window features must be set before the dialog receives its
        // content view.
        dialog?.requestWindowFeature(Window.FEATURE_NO_TITLE)
        cardContentView = rootView.findViewById(R.id.cardContent)

        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        var contentView = getContentView()
        if (contentView != null) {
            cardContent.addView(contentView)
        }

        ivClose.setOnClickListener {
            closeListener?.invoke()
            this.dismiss()
        }
    }
}

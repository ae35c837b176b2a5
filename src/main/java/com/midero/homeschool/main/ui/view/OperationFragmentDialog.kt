package com.midero.homeschool.main.ui.view

import android.app.Activity
import android.content.DialogInterface
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.annotation.IdRes
import androidx.annotation.LayoutRes
import androidx.fragment.app.DialogFragment

/**
 * Full-width dialog around a layout that is inflated at once (inflate), so its views can be looked
 * up and wired before show. Gravity and dim amount are applied when it starts.
 */
class OperationFragmentDialog : DialogFragment() {
    companion object {
        fun create(): OperationFragmentDialog {
            return OperationFragmentDialog()
        }
    }

    private var contentView: View? = null
    private var dimAmount = 0.5f
    private var gravity = Gravity.CENTER
    private var dismissListener: (() -> Unit)? = null

    fun inflate(activity: Activity, @LayoutRes layoutRes: Int): OperationFragmentDialog {
        contentView = LayoutInflater.from(activity).inflate(layoutRes, null, false)
        return this
    }

    fun <T : View> findView(@IdRes id: Int): T {
        return contentView!!.findViewById(id)
    }

    fun setDimAmount(amount: Float): OperationFragmentDialog {
        dimAmount = amount
        return this
    }

    fun setGravity(gravity: Int): OperationFragmentDialog {
        this.gravity = gravity
        return this
    }

    fun setOnDismissListener(listener: () -> Unit): OperationFragmentDialog {
        dismissListener = listener
        return this
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A dialog restored by the system has lost its views and callers: it is closed.
        if (contentView == null) {
            dismissAllowingStateLoss()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        (contentView?.parent as? ViewGroup)?.removeView(contentView)
        return contentView
    }

    override fun onStart() {
        super.onStart()
        dialog?.window?.apply {
            setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
            setGravity(gravity)
            setDimAmount(dimAmount)
        }
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        dismissListener?.invoke()
    }
}

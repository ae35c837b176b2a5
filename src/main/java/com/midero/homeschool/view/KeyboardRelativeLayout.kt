package com.midero.homeschool.view

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.View
import android.view.ViewTreeObserver
import android.widget.RelativeLayout

/** A RelativeLayout whose nested KeyboardWatcher reports the soft keyboard showing and hiding. */
class KeyboardRelativeLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    RelativeLayout(context, attrs) {

    interface KeyboardListener {
        fun onKeyboardShown(keyboardHeight: Int)
        fun onKeyboardHidden()
    }

    /**
     * Watches the window's visible frame under [view]: when more than a quarter of the root view's
     * height is covered, the keyboard counts as shown (with the covered height). Each change is
     * reported once. release() stops watching.
     */
    class KeyboardWatcher(private val view: View) {
        private var listener: KeyboardListener? = null
        private var shownHeight = 0
        private val layoutListener = ViewTreeObserver.OnGlobalLayoutListener {
            val rect = Rect()
            view.getWindowVisibleDisplayFrame(rect)
            val rootHeight = view.rootView.height
            val covered = rootHeight - rect.bottom
            if (covered > rootHeight / 4) {
                if (covered != shownHeight) {
                    shownHeight = covered
                    listener?.onKeyboardShown(covered)
                }
            } else if (shownHeight != 0) {
                shownHeight = 0
                listener?.onKeyboardHidden()
            }
        }

        init {
            view.viewTreeObserver.addOnGlobalLayoutListener(layoutListener)
        }

        fun setKeyboardListener(listener: KeyboardListener?) {
            this.listener = listener
        }

        fun release() {
            listener = null
            view.viewTreeObserver.removeOnGlobalLayoutListener(layoutListener)
        }
    }
}

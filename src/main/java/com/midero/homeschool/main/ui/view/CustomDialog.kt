/*
 * Builds and shows the app's AlertDialogs. Builder wraps an AlertDialog.Builder with resource-id
 * setters, and create returns the dialog without showing it. The companion's show and
 * showMessageDialog build, show and return the dialog in one call. Each resource-id overload
 * resolves its strings and delegates to the String overload, so the handling of an empty title or
 * message lives in one place.
 */
package com.midero.homeschool.main.ui.view

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog

/**
 * The app's alert dialogs. In the two-button form the first button is the positive one; every
 * button closes the dialog after its listener (a null listener just closes it). An empty title or
 * message is left out.
 */
class CustomDialog {
    /**
     * Each setter forwards to the wrapped builder and returns this for chaining. Nothing appears
     * until the caller shows the dialog that create returns.
     */
    class Builder(private val context: Context) {
        private val builder = AlertDialog.Builder(context)

        fun setTitle(@StringRes title: Int): Builder {
            builder.setTitle(title)
            return this
        }

        fun setMessage(@StringRes message: Int): Builder {
            builder.setMessage(message)
            return this
        }

        fun setPositiveButton(@StringRes text: Int, listener: DialogInterface.OnClickListener?): Builder {
            builder.setPositiveButton(text, listener)
            return this
        }

        fun setNegativeButton(@StringRes text: Int, listener: DialogInterface.OnClickListener?): Builder {
            builder.setNegativeButton(text, listener)
            return this
        }

        fun setCancelable(cancelable: Boolean): Builder {
            builder.setCancelable(cancelable)
            return this
        }

        fun create(): Dialog = builder.create()
    }

    companion object {
        /**
         * JvmOverloads gives Java callers a form without cancelable, and cancelable then defaults
         * to true.
         */
        @JvmStatic
        @JvmOverloads
        fun show(
            context: Context, title: String?, message: String?, positiveText: String?, negativeText: String?,
            positiveListener: DialogInterface.OnClickListener?, negativeListener: DialogInterface.OnClickListener?,
            cancelable: Boolean = true
        ): Dialog {
            val builder = AlertDialog.Builder(context)
            // A null or empty title or message is skipped, so that part is left out of the dialog
            // instead of being shown blank.
            if (!title.isNullOrEmpty()) builder.setTitle(title)
            if (!message.isNullOrEmpty()) builder.setMessage(message)
            builder.setPositiveButton(positiveText, positiveListener)
            builder.setNegativeButton(negativeText, negativeListener)
            builder.setCancelable(cancelable)
            val dialog = builder.create()
            // cancelable also covers taps outside the dialog: false blocks both Back and outside
            // taps, so only a button closes it.
            dialog.setCanceledOnTouchOutside(cancelable)
            dialog.show()
            return dialog
        }

        @JvmStatic
        @JvmOverloads
        fun show(
            context: Context, @StringRes title: Int, @StringRes message: Int, @StringRes positiveText: Int,
            @StringRes negativeText: Int, positiveListener: DialogInterface.OnClickListener?,
            negativeListener: DialogInterface.OnClickListener?, cancelable: Boolean = true
        ): Dialog {
            // Every id must be a valid string resource, because getString is called on all four.
            // There is no id that leaves the title out, though an empty string resource has that
            // effect through the String overload.
            return show(
                context, context.getString(title), context.getString(message), context.getString(positiveText),
                context.getString(negativeText), positiveListener, negativeListener, cancelable
            )
        }

        @JvmStatic
        fun showMessageDialog(
            context: Context, title: String?, message: String?, buttonText: String?,
            listener: DialogInterface.OnClickListener?
        ): Dialog {
            // Has a single positive button. Unlike show, this form never sets cancelable, so the
            // builder's default applies.
            val builder = AlertDialog.Builder(context)
            if (!title.isNullOrEmpty()) builder.setTitle(title)
            if (!message.isNullOrEmpty()) builder.setMessage(message)
            builder.setPositiveButton(buttonText, listener)
            val dialog = builder.create()
            dialog.show()
            return dialog
        }

        @JvmStatic
        fun showMessageDialog(
            context: Context, @StringRes title: Int, @StringRes message: Int, @StringRes buttonText: Int,
            listener: DialogInterface.OnClickListener?
        ): Dialog {
            return showMessageDialog(
                context, context.getString(title), context.getString(message), context.getString(buttonText), listener
            )
        }
    }
}

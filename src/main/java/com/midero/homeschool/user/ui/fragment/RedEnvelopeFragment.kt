/*
 * Shows a card dialog announcing a scholarship amount. show() stores the coin count in the
 * arguments under "__DATA" and displays the dialog. onViewCreated builds the message from the
 * formatted amount plus a unit suffix and enlarges the amount. getContentView hands the base
 * dialog a lazily inflated layout.
 */
package com.midero.homeschool.user.ui.fragment

import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.style.AbsoluteSizeSpan
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import com.midero.homeschool.BaseActivity
import com.midero.homeschool.R
import com.midero.homeschool.base.BaseCardDialogFragment
import com.midero.homeschool.user.bean.UserCoinAccount

class RedEnvelopeFragment : BaseCardDialogFragment() {
    /**
     * The layout is inflated against cardContentView for its layout parameters but not attached to
     * it. The base dialog attaches the result of getContentView.
     */
    val mainView by lazy {
        LayoutInflater.from(activity)
            .inflate(R.layout.card_dialog_red_envelope, cardContentView, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        cardContentView.setBackgroundColor(resources.getColor(R.color.transparent))
        // If the key is missing, the message keeps whatever text the layout defines.
        if (arguments?.containsKey("__DATA") == true) {
            val coins = arguments?.getInt("__DATA") ?: 0
            val sb = StringBuilder()
            sb.append(UserCoinAccount.formatDisplayCoins(coins))
            // start marks where the formatted amount ends. For example, a four-character amount
            // gives start = 4, and the unit text begins at index 4.
            val start = sb.length
            sb.append("元奖学金")
            val messageView = mainView.findViewById<TextView>(R.id.messageView)
            // Enlarge the coin amount in front of the unit text
            val text = SpannableString(sb)
            // The true flag means the size is in dip. The span covers only characters 0 to start,
            // so only the amount is enlarged.
            text.setSpan(AbsoluteSizeSpan(56, true), 0, start, Spanned.SPAN_EXCLUSIVE_INCLUSIVE)
            messageView.text = text
        }
    }

    override fun getContentView(): View {
        return mainView
    }

    companion object {
        fun show(activity: BaseActivity, coins: Int) {
            val frag = RedEnvelopeFragment()
            val args = Bundle()
            args.putInt("__DATA", coins)
            frag.arguments = args
            // The dialog is shown with an empty tag.
            frag.show(activity.supportFragmentManager, "")
        }
    }
}

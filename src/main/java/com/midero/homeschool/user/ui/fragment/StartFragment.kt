/*
 * Shows the first login screen: a phone button, a WeChat button and an agreement line with two
 * tappable titles, each routed to the activity-scoped LoginViewModel. initListeners wires all
 * three once the binding from onCreateContentView exists. onResume asks the view model to refresh
 * every time the screen comes back.
 */
package com.midero.homeschool.user.ui.fragment

import android.annotation.SuppressLint
import android.graphics.Color
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.activityViewModels
import app.viewbinding.LoginStartBinding
import com.midero.homeschool.BaseFragment
import com.midero.homeschool.R
import com.midero.homeschool.user.viewmodel.LoginViewModel
import com.midero.toolkit.util.singleClick

class StartFragment : BaseFragment() {
    lateinit var vBinding: LoginStartBinding
    /**
     * Scoped to the host activity, so every fragment in that activity that uses activityViewModels
     * gets this same instance.
     */
    val loginViewModel by activityViewModels<LoginViewModel>()
    override fun onCreateContentView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        vBinding = LoginStartBinding.inflate(inflater, container, false)
        return vBinding.root
    }

    @SuppressLint("CheckResult")
    override fun initListeners() {
        super.initListeners()
        // Hands the choice to the view model as the number 7; this fragment does nothing else on
        // the tap.
        vBinding.btnPhone.singleClick {
            loginViewModel.selectLoginType(7)
        }
        vBinding.btnWechat.singleClick {
            loginViewModel.loginWithWechat(baseActivity)
        }
        // 《用户协议》 opens window 5 (agreement), 《隐私政策》 window 6 (privacy).
        val agreement = vBinding.root.findViewById<TextView>(R.id.agreementView)
        // The spans go on a copy of the layout's text, and the copy is set back afterwards, so the
        // titles become links in place.
        val text = SpannableString(agreement.text)
        // Each span runs from the label's first occurrence to start plus its length, e.g. a label
        // found at index 10 with 6 characters covers 10 to 16.
        listOf("《用户协议》" to 5, "《隐私政策》" to 6).forEach { (label, window) ->
            val start = text.indexOf(label)
            text.setSpan(object : BaseLoginFragment.ColoredClickableSpan(Color.parseColor("#FF2DB7F5")) {
                override fun onClick(widget: View) = loginViewModel.selectLoginType(window)
            }, start, start + label.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        agreement.text = text
        // Without LinkMovementMethod the TextView does not route taps to the ClickableSpans.
        agreement.movementMethod = LinkMovementMethod.getInstance()
    }

    override fun isShowBack(): Boolean {
        return false
    }

    override fun onResume() {
        super.onResume()
        loginViewModel.refresh()
    }
}

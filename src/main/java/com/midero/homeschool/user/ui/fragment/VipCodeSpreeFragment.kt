/*
 * Redeems a gift code. It has the same shape as the card screen, but OK needs exactly 12
 * characters and a click calls redeemSpree. The activity-scoped VipCodeViewModel does the
 * redemption; this fragment only gates the button and reports the attempt with a toast.
 */
package com.midero.homeschool.user.ui.fragment

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.ViewModelProviders
import com.midero.homeschool.BaseFragment
import com.midero.homeschool.R
import com.midero.homeschool.bindView
import com.midero.homeschool.main.viewmodel.VipStudyViewModel
import com.midero.homeschool.user.viewmodel.VipCodeViewModel
import com.midero.homeschool.view.EditTextWithDel
import com.midero.toolkit.util.ClickBinder

class VipCodeSpreeFragment : BaseFragment() {
    /**
     * Taken from the host activity on first use, so it is the same instance VipCodeCardFragment
     * gets in that activity.
     */
    private val vipCodeViewModel by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        ViewModelProviders.of(baseActivity).get(VipCodeViewModel::class.java)
    }

    val etCodeView: EditTextWithDel by bindView(net.yiqijiao.ctb.R.id.etCode)
    val okView: View by bindView(net.yiqijiao.ctb.R.id.tvOk)
    override fun onCreateContentView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        rootView = inflater.inflate(R.layout.fragment_vipcode_spree, container, false)
        return rootView
    }

    override fun initListeners() {
        etCodeView.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
                // Only the length is checked: 11 or 13 characters disable OK, 12 enable it, and
                // the content itself is not examined.
                okView.isEnabled = etCodeView.text.length == 12
            }
        })
        ClickBinder.bind(okView) {
            vipCodeViewModel.redeemSpree(baseActivity, etCodeView.text.toString())
            // Shown right after redeemSpree is called, without looking at any result from it.
            VipStudyViewModel.showToast(baseActivity, "礼包兑换")
        }
    }
}

/*
 * Redeems a card code typed by the user. OK is enabled only while the field holds exactly 16
 * characters, and a click sends the text as it stands to VipCodeViewModel.exchangeVipCode. The
 * view model comes from the host activity, so fragments of that activity share one instance.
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
import com.midero.homeschool.user.viewmodel.VipCodeViewModel
import com.midero.homeschool.view.EditTextWithDel
import com.midero.toolkit.util.ClickBinder

class VipCodeCardFragment : BaseFragment() {
    /**
     * Created from the activity's provider on first access, which is the first OK click.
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
        rootView = inflater.inflate(R.layout.fragment_vipcode_card, container, false)
        return rootView
    }

    override fun initListeners() {
        super.initListeners()
        etCodeView.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
                // Reads the field rather than s: 15 or 17 characters disable OK, 16 enable it.
                // Before the first edit, the enabled state is whatever the layout sets.
                okView.isEnabled = etCodeView.text.length == 16
            }
        })
        ClickBinder.bind(okView) {
            // The text is passed without trimming or any check beyond the length gate above.
            vipCodeViewModel.exchangeVipCode(baseActivity, etCodeView.text.toString())
        }
    }

}

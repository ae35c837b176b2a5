/*
 * Screen for redeeming a VIP code. The OK button is enabled only while the input holds exactly 16
 * characters, and tapping it hands the text to VipCodeViewModel.exchangeVipCode. onCreate sets the
 * layout and page title before init wires the listeners, because the synthetic view references
 * need the inflated layout.
 */
package com.midero.homeschool.bluetoothpen.ui.activity

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import androidx.lifecycle.ViewModelProviders
import com.midero.homeschool.BaseActivity
import com.midero.homeschool.R
import com.midero.homeschool.user.viewmodel.VipCodeViewModel
import com.midero.homeschool.util.ActivityNavigator
import kotlinx.android.synthetic.main.activity_vip_code.*

class VipCodeActivity : BaseActivity(){

    // Created on first use, after the activity exists.
    private  val vipCodeViewModel by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        ViewModelProviders.of(this).get(VipCodeViewModel::class.java)
    }

    private fun init(){
        etCode.addTextChangedListener(object :TextWatcher{
            override fun afterTextChanged(s: Editable?) {
                // For example, 15 characters leave OK disabled, a 16th enables it, and a 17th
                // disables it again.
                tvOk.isEnabled = etCode.text.length == 16
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int,after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }
        })

        tvOk.setOnClickListener {
            vipCodeViewModel.exchangeVipCode(this,etCode.text.toString())
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_vip_code)
        val titleText = getString(R.string.vip_code)
        setPageTitle(titleText)
        init()
    }
    companion object{
        fun start(activity: BaseActivity) {
            ActivityNavigator.startActivity(activity, VipCodeActivity::class.java)
        }
    }
}

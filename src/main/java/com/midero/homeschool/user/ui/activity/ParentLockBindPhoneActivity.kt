package com.midero.homeschool.user.ui.activity

import android.os.Bundle
import com.alibaba.android.arouter.facade.annotation.Route
import com.alibaba.android.arouter.launcher.ARouter
import com.midero.homeschool.BaseActivity
import com.midero.homeschool.R
import com.midero.homeschool.user.ui.fragment.BindPoneFragment

/** Binds a phone for a user without one, so the parent lock can be cleared by SMS code; closes once bound. */
@Route(group = "needLogin", path = "/needLogin/parentLockBindPhone")
class ParentLockBindPhoneActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_parent_lock_bind_phone)
        setPageTitle(getString(R.string.bind_phone_str))
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().replace(R.id.flFragment, BindPoneFragment()).commit()
        }
    }

    companion object {
        fun startBindPhone() {
            ARouter.getInstance().build("/needLogin/parentLockBindPhone").navigation()
        }
    }
}

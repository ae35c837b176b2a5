package com.midero.homeschool.user.ui.activity

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import com.midero.homeschool.user.ui.fragment.VipCodeCardFragment
import com.midero.homeschool.user.ui.fragment.VipCodeSpreeFragment

/** The two pages of the VIP code screen: the card code, then the gift-pack code. */
class VipCodePagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {
    override fun getItem(position: Int): Fragment = if (position == 0) VipCodeCardFragment() else VipCodeSpreeFragment()

    override fun getCount() = 2

    override fun getPageTitle(position: Int): CharSequence = if (position == 0) "会员卡" else "礼包码"
}

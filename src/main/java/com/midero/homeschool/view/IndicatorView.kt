package com.midero.homeschool.view

import android.content.Context
import android.util.AttributeSet
import androidx.viewpager.widget.ViewPager
import net.lucode.hackware.magicindicator.MagicIndicator

/** The tab strip over a ViewPager: it follows the pager's selected page. */
class IndicatorView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : MagicIndicator(context, attrs) {

    fun setupWithViewPager(pager: ViewPager) {
        pager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                this@IndicatorView.onPageSelected(position)
            }
        })
        onPageSelected(pager.currentItem)
    }
}

package com.midero.homeschool.user.ui.activity

import android.content.Context
import android.os.Bundle
import android.view.View
import androidx.annotation.Dimension
import androidx.fragment.app.n_2
import androidx.lifecycle.ViewModelProviders
import com.alibaba.android.arouter.facade.annotation.Route
import com.midero.homeschool.BaseActivity
import com.midero.homeschool.R
import com.midero.homeschool.bindColor
import com.midero.homeschool.main.ui.view.SolidViewPager
import com.midero.homeschool.user.viewmodel.VipCodeViewModel
import com.midero.homeschool.view.IndicatorView
import com.midero.toolkit.util.dip2px
import com.midero.toolkit.util.dip2pxF
import l9.a_2
import l9.c_2
import l9.d_2
import net.lucode.hackware.magicindicator.buildins.commonnavigator.CommonNavigator
import net.lucode.hackware.magicindicator.buildins.commonnavigator.indicators.LinePagerIndicator
import net.lucode.hackware.magicindicator.buildins.commonnavigator.titles.SimplePagerTitleView

@Route(path = "/needLogin/useVipCode", group = "needLogin")
class UseVipCodeActivity : BaseActivity() {

    /**
     * Created on first use and tied to this activity's lifecycle.
     */
    private val vipCodeViewModel by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        ViewModelProviders.of(this).get(VipCodeViewModel::class.java)
    }

    val primaryColor by bindColor(R.color.font_color_primary)
    val secondaryColor by bindColor(R.color.font_color_secondary)
    val accentColor by bindColor(R.color.colorAccent)
    val adapter: n_2 by lazy { VipCodePagerAdapter(supportFragmentManager) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_use_vip_code)
    }

    /**
     * Pager and tabs are wired only after global layout.
     */
    override fun onGlobalLayoutComplete(rootView: View) {
        super.onGlobalLayoutComplete(rootView)
        findViewById<SolidViewPager>(R.id.vpView).setAdapter(adapter)
        val commonNavigatorAdapter = object : a_2() {
            // The tab count follows the adapter, so title index i matches pager page i.
            override fun a(): Int {
                return adapter.count
            }

            override fun b(context: Context): c_2 {
                val indicator = LinePagerIndicator(context)
                // With MODE_EXACTLY the line keeps the fixed 30dp width below, not the title
                // width.
                indicator.setMode(LinePagerIndicator.MODE_EXACTLY)
                indicator.setColors(accentColor)
                indicator.lineWidth = context.dip2pxF(30.0f).toFloat()
                indicator.lineHeight = context.dip2pxF(5.0f).toFloat()
                // A 30dp radius on a 5dp-tall line rounds both ends.
                indicator.roundRadius = context.dip2pxF(30.0f).toFloat()
                return indicator
            }

            override fun c(context: Context, i: Int): d_2 {
                val titleView = object : SimplePagerTitleView(context) {}
                titleView.setTextSize(Dimension.SP, 16f)
                titleView.setNormalColor(secondaryColor)
                titleView.setSelectedColor(primaryColor)
                titleView.text = adapter.getPageTitle(i)
                // 10dp of padding on the left, right and bottom, none on top.
                val padding = context.dip2px(10f)
                titleView.setPadding(padding, 0, padding, padding)
                // Tapping a title jumps the pager to that page.
                titleView.setOnClickListener {
                    findViewById<SolidViewPager>(R.id.vpView).setCurrentItem(i)
                }
                return titleView
            }
        }

        val commonNavigator = CommonNavigator(this)
        commonNavigator.adapter = commonNavigatorAdapter
        findViewById<IndicatorView>(R.id.tabView).setNavigator(commonNavigator)

        // Binds the tab view to the same pager that the titles switch.
        findViewById<IndicatorView>(R.id.tabView).setupWithViewPager(findViewById<SolidViewPager>(R.id.vpView))


    }

    companion object
}

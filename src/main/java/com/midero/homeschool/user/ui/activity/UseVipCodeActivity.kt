/*
 * Shows the VIP code pages in a NoScrollViewPager, with a tab strip above them built from
 * MagicIndicator's CommonNavigator. VipCodePagerAdapter supplies the pages and their titles. The
 * navigator adapter reads its count and title text from that same adapter, so the tabs and the
 * pages stay in step. The pager, navigator and tab view are connected in onGlobalLayoutComplete,
 * after the layout set in onCreate has gone through a layout pass.
 */
package com.midero.homeschool.user.ui.activity

import android.content.Context
import android.os.Bundle
import android.view.View
import androidx.annotation.Dimension
import androidx.fragment.app.FragmentPagerAdapter
import androidx.lifecycle.ViewModelProviders
import com.alibaba.android.arouter.facade.annotation.Route
import com.midero.homeschool.BaseActivity
import com.midero.homeschool.R
import com.midero.homeschool.bindColor
import com.midero.homeschool.main.ui.view.NoScrollViewPager
import com.midero.homeschool.user.viewmodel.VipCodeViewModel
import com.midero.homeschool.view.IndicatorView
import com.midero.toolkit.util.dpToPx
import com.midero.toolkit.util.dpToPxFloat
import net.lucode.hackware.magicindicator.buildins.commonnavigator.CommonNavigator
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.CommonNavigatorAdapter
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerIndicator
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerTitleView
import net.lucode.hackware.magicindicator.buildins.commonnavigator.indicators.LinePagerIndicator
import net.lucode.hackware.magicindicator.buildins.commonnavigator.titles.SimplePagerTitleView

@Route(path = "/needLogin/useVipCode", group = "needLogin")
class UseVipCodeActivity : BaseActivity() {

    /**
     * Created on first access and scoped to this activity, so the same instance is kept across
     * configuration changes.
     */
    private val vipCodeViewModel by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        ViewModelProviders.of(this).get(VipCodeViewModel::class.java)
    }

    /**
     * The three colors come from bindColor and are used for the title text and the indicator line.
     */
    val primaryColor by bindColor(R.color.font_color_primary)
    val secondaryColor by bindColor(R.color.font_color_secondary)
    val accentColor by bindColor(R.color.colorAccent)
    /**
     * Created once with supportFragmentManager and shared by the pager and the navigator adapter.
     */
    val adapter: FragmentPagerAdapter by lazy { VipCodePagerAdapter(supportFragmentManager) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_use_vip_code)
    }

    override fun onGlobalLayoutComplete(rootView: View) {
        super.onGlobalLayoutComplete(rootView)
        // The pager receives its adapter before the navigator is built, so getCount and the titles
        // already reflect the real pages.
        findViewById<NoScrollViewPager>(R.id.vpView).setAdapter(adapter)
        val commonNavigatorAdapter = object : CommonNavigatorAdapter() {
            override fun getCount(): Int {
                return adapter.count
            }

            override fun getIndicator(context: Context): IPagerIndicator {
                val indicator = LinePagerIndicator(context)
                // In MODE_EXACTLY the line keeps the fixed lineWidth of 30 dp whatever the title
                // width.
                indicator.setMode(LinePagerIndicator.MODE_EXACTLY)
                indicator.setColors(accentColor)
                indicator.lineWidth = context.dpToPxFloat(30.0f)
                indicator.lineHeight = context.dpToPxFloat(5.0f)
                indicator.roundRadius = context.dpToPxFloat(30.0f)
                return indicator
            }

            override fun getTitleView(context: Context, index: Int): IPagerTitleView {
                // One title view is built for each index from 0 to adapter.count minus 1.
                val titleView = object : SimplePagerTitleView(context) {}
                titleView.setTextSize(Dimension.SP, 16f)
                titleView.setNormalColor(secondaryColor)
                titleView.setSelectedColor(primaryColor)
                titleView.text = adapter.getPageTitle(index)
                // The title gets 10 dp on the left, right and bottom and no top padding, which
                // leaves room under the text for the 5 dp indicator line.
                val padding = context.dpToPx(10f)
                titleView.setPadding(padding, 0, padding, padding)
                // Each listener captures its own index, so a tap on a tab jumps the pager straight
                // to that page.
                titleView.setOnClickListener {
                    findViewById<NoScrollViewPager>(R.id.vpView).setCurrentItem(index)
                }
                return titleView
            }
        }

        val commonNavigator = CommonNavigator(this)
        commonNavigator.adapter = commonNavigatorAdapter
        findViewById<IndicatorView>(R.id.tabView).setNavigator(commonNavigator)

        // The pager is attached after setNavigator, so the navigator is already in place when the
        // tab view starts following the pager.
        findViewById<IndicatorView>(R.id.tabView).setupWithViewPager(findViewById<NoScrollViewPager>(R.id.vpView))


    }
}

/*
 * Shows the user's coin account: a balance refreshed from MyAccountViewModel.fetchCoinAccount on
 * every onResume, and two history tabs in a ViewPager driven by HistoryPagerAdapter and a
 * MagicIndicator CommonNavigator. The adapter owns one recharge fragment and one consume fragment.
 * After the first global layout completes, the view model's loadHistory hands each bean to the
 * matching fragment through the adapter. init must run after setContentView, because it wires the
 * synthetic views of activity_my_account. The pay button only shows a toast.
 */
package com.midero.homeschool.user.ui.activity

import android.content.Context
import android.os.Bundle
import android.util.TypedValue
import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.lifecycle.ViewModelProviders
import com.alibaba.android.arouter.facade.annotation.Route
import com.midero.homeschool.BaseActivity
import com.midero.homeschool.R
import com.midero.homeschool.bindColor
import com.midero.homeschool.user.bean.ConsumeHistoryBean
import com.midero.homeschool.user.bean.RechargeHistoryBean
import com.midero.homeschool.user.ui.fragment.ConsumeHistoryFragment
import com.midero.homeschool.user.ui.fragment.RechargeHistoryFragment
import com.midero.homeschool.user.viewmodel.MyAccountViewModel
import com.midero.homeschool.util.showToastText
import com.midero.toolkit.util.dpToPx
import com.midero.toolkit.util.dpToPxFloat
import com.midero.toolkit.view.RectangleShadowDrawable
import kotlinx.android.synthetic.main.activity_my_account.*
import net.lucode.hackware.magicindicator.buildins.commonnavigator.CommonNavigator
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.CommonNavigatorAdapter
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerIndicator
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerTitleView
import net.lucode.hackware.magicindicator.buildins.commonnavigator.indicators.LinePagerIndicator
import net.lucode.hackware.magicindicator.buildins.commonnavigator.titles.SimplePagerTitleView

/**
 * desc: 我的账户
 */
@Route(path = "/needLogin/myAccount", group = "needLogin")
class MyAccountActivity : BaseActivity() {
    /**
     * Set in init and dereferenced with !! by the navigator and the history callbacks, so those
     * callbacks rely on init having run first.
     */
    private var pagerAdapter: HistoryPagerAdapter? = null
    val primaryColor by bindColor(R.color.font_color_primary)
    val secondaryColor by bindColor(R.color.font_color_secondary)
    val accentColor by bindColor(R.color.colorAccent)

    /**
     * Created on first use, in onGlobalLayoutComplete, and scoped to this activity through
     * ViewModelProviders.
     */
    private val viewModel by lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED) {
        ViewModelProviders.of(this).get(MyAccountViewModel::class.java)
    }

    private fun init() {
        // pageAdapter
        pagerAdapter = HistoryPagerAdapter(supportFragmentManager)
        dealHistoryVpView!!.adapter = pagerAdapter
        CommonNavigator(this).apply {
            adapter = object : CommonNavigatorAdapter() {
                override fun getCount(): Int {
                    // Reads the pager adapter, so the indicator always has the same two tabs as
                    // the pager.
                    return pagerAdapter!!.count
                }

                // Each tab takes its title from the pager adapter: index 0 is 订单记录 and index 1 is
                // 消费记录. Tapping a tab moves the pager to the same index.
                override fun getTitleView(context: Context, index: Int): IPagerTitleView {
                    return SimplePagerTitleView(context).apply {
                        setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
                        normalColor = secondaryColor
                        selectedColor = primaryColor
                        setText(
                            pagerAdapter!!.getPageTitle(
                                index
                            )
                        )
                        val padding = context.dpToPx(10f)
                        // 10dp of padding on the left, right and bottom, and none on top.
                        setPadding(padding, 0, padding, padding)
                        setOnClickListener {
                            dealHistoryVpView!!.currentItem = index
                        }
                    }
                }

                override fun getIndicator(context: Context): IPagerIndicator {
                    return LinePagerIndicator(context).apply {
                        // MODE_EXACTLY draws the line at the fixed 30dp lineWidth instead of
                        // matching the title width.
                        mode = LinePagerIndicator.MODE_EXACTLY
                        setColors(accentColor)
                        lineWidth = context.dpToPxFloat(30f)
                        lineHeight = context.dpToPxFloat(5f)
                        roundRadius = context.dpToPxFloat(30f)
                    }
                }
            }
            dealHistoryTabView.navigator = this
        }
        dealHistoryTabView.setupWithViewPager(dealHistoryVpView)
        balanceBoardView.run {
            RectangleShadowDrawable.setShadowDrawable(this)
        }
        // The click goes to goToPay, which ignores the view and only shows the 充值中心 toast.
        btnGoToPay.setOnClickListener {
            goToPay(this, it)
        }
    }

    @Suppress("UNUSED_PARAMETER")
    private fun goToPay(activity: MyAccountActivity, view: View) {
        activity.showToastText("充值中心")
    }

    override
    fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState).also {
            setContentView(R.layout.activity_my_account)
            setPageTitle( getString(R.string.my_account) )
            init()
        }
    }

    override fun onGlobalLayoutComplete(rootView: View) {
        super.onGlobalLayoutComplete(rootView)
        // History is loaded after the first global layout, not in onCreate. The first lambda
        // receives consume history and the second receives recharge history, and each is forwarded
        // to its fragment.
        viewModel.loadHistory({
            pagerAdapter!!.showConsumeHistory(it)
        }, { bean ->
            pagerAdapter!!.showRechargeHistory(bean)
        })
    }

    override fun onResume() {
        super.onResume()
        // This runs each time the activity resumes, so the balance text is refetched then, and
        // displayCoins is shown unchanged.
        MyAccountViewModel.fetchCoinAccount(this) {
            val displayCoins = it.displayCoins
            myAccountBalanceView!!.text = displayCoins
        }
    }

    /**
     * Holds the two history fragments and maps pager positions to them. It also forwards loaded
     * history beans to those same fragment instances.
     */
    class HistoryPagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {
        /**
         * Both fragments are created once with the adapter (or taken back from the manager after the
         * activity was recreated), so the show calls reach the instances that the pager shows.
         */
        private val consumeFragment = fm.fragments.filterIsInstance<ConsumeHistoryFragment>().firstOrNull() ?: ConsumeHistoryFragment()
        private val rechargeFragment = fm.fragments.filterIsInstance<RechargeHistoryFragment>().firstOrNull() ?: RechargeHistoryFragment()
        fun showConsumeHistory(bean: ConsumeHistoryBean) {
            consumeFragment.showTrades(bean)
        }

        fun showRechargeHistory(bean: RechargeHistoryBean) {
            rechargeFragment.showOrders(bean)
        }

        /**
         * Position 1 is the consume fragment and every other position is the recharge fragment.
         * This matches the titles, where position 0, 订单记录, shows recharge orders.
         */
        override fun getItem(position: Int): Fragment {
            return if (position == 1) {
                consumeFragment
            } else {
                rechargeFragment
            }
        }

        /**
         * The count is fixed at two; getPageTitle returns an empty title for any other index.
         */
        override fun getCount(): Int {
            return 2
        }

        override fun getPageTitle(position: Int): CharSequence? {
            return when (position) {
                0 -> "订单记录"
                1 -> "消费记录"
                else -> ""
            }
        }

    }
}

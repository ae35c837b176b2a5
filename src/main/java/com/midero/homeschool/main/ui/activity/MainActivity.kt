/*
 * Runs the app's main screen: a bottom TabLayout paired with a ViewPager whose pages are tab
 * fragments built from integer tab ids. On creation it links pager and tab bar both ways and
 * routes every tab tap through MainViewModel, which may take over the selection. It builds the
 * tabs (ids 4, 5, 3) once user info first arrives and then selects tab 4. After that, a change in
 * tabPlanEnabled, seen on a user-info update or a GradeEvent, tears the tabs down with clearTabs
 * and rebuilds them with setupTabs; clearTabs requires that setupTabs has already installed an
 * adapter. Event-bus and sticky events drive the login redirect, tab switches and session-expiry
 * handling.
 */
package com.midero.homeschool.main.ui.activity

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.util.SparseArray
import android.view.View
import android.view.ViewGroup
import androidx.activity.viewModels
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.midero.homeschool.App
import com.midero.homeschool.BaseActivity
import com.midero.homeschool.R
import com.midero.homeschool.main.OutsideOpenAppHelper
import com.midero.homeschool.main.ui.fragment.BaseTabFragment
import com.midero.homeschool.main.ui.fragment.TabDiscoveryFragment
import com.midero.homeschool.main.ui.fragment.TabMyMaterialFragment
import com.midero.homeschool.main.ui.fragment.TabMyWrongBookFragment
import com.midero.homeschool.main.ui.fragment.TabPersonalFragment
import com.midero.homeschool.main.ui.fragment.TabVipStudyFragment
import com.midero.homeschool.main.ui.fragment.TabWrongBookFragment
import com.midero.homeschool.main.ui.lifecycle.EventbusObserver
import com.midero.homeschool.main.ui.view.TabView
import com.midero.homeschool.main.viewmodel.MainViewModel
import com.midero.homeschool.main.viewmodel.VipStudyViewModel
import com.midero.homeschool.system.EventTracker
import com.midero.homeschool.user.UserBiz
import com.midero.homeschool.user.event.LoginComplete
import com.midero.homeschool.user.ui.activity.LoginActivity
import com.midero.homeschool.user.viewmodel.ParentLockViewModel
import com.midero.homeschool.util.ActivityNavigator
import com.midero.homeschool.util.EventBus
import com.midero.toolkit.util.dpToPx
import com.midero.toolkit.view.BoardShadowDrawable
import app.viewbinding.ActivityMainBinding
import e5.RequestResultEvent
import event.Event
import event.GradeEvent
import event.SessionOverdueEvent
import event.TabIdEvent
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/*
 * 主页面
 * */
class MainActivity : BaseActivity() {

    /**
     * Moves the pager to the chosen tab's position without a scroll animation; it is open so the
     * activity can wrap onTabSelected and decide whether to call through.
     */
    open class ViewPagerTabSelectedListener(private val viewPager: ViewPager) :
        TabLayout.OnTabSelectedListener {

        override fun onTabSelected(tab: TabLayout.Tab) {
            viewPager.setCurrentItem(tab.position, false)
        }

        override fun onTabUnselected(tab: TabLayout.Tab) {}

        override fun onTabReselected(tab: TabLayout.Tab) {}
    }

    /**
     * Maps pager position i to tabIds[i]; clearTabs empties this same list in place, so the
     * adapter's count follows it. The fragments array lets other code look up the live page for a
     * tab id by its position.
     */
    class MemberPagerAdapter(fm: FragmentManager, val tabIds: MutableList<Int>) :
        FragmentPagerAdapter(fm, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

        /**
         * Filled in instantiateItem and emptied in destroyItem, so it holds only pages that are
         * currently attached; a lookup at a destroyed or unknown position returns null.
         */
        val fragments = SparseArray<BaseTabFragment>()

        override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
            super.destroyItem(container, position, obj)
            fragments.remove(position)
        }

        override fun getCount(): Int {
            return tabIds.size
        }

        override fun getItem(position: Int): Fragment {
            // FragmentPagerAdapter calls this only when the FragmentManager has no fragment stored
            // for the position; an unknown id makes createTabFragment throw.
            return createTabFragment(tabIds[position])
        }

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            // The cast holds because every page is created by createTabFragment, which returns a
            // BaseTabFragment.
            val fragment = super.instantiateItem(container, position) as BaseTabFragment
            fragments.put(position, fragment)
            return fragment
        }

        override fun getItemPosition(`object`: Any): Int {
            // Returning POSITION_NONE makes notifyDataSetChanged, as called in clearTabs, treat
            // every page as removed so the pager drops them after the tab list changes.
            return POSITION_NONE
        }

        override fun getPageTitle(position: Int): CharSequence {
            return ""
        }
    }

    override fun onPlayerVisibilityChanged(visible: Boolean) {
        floatingDragger ?: return
        floatingDragger?.hideCloseView()
    }

    private val eventObserver = EventbusObserver()
    val mainViewModel: MainViewModel by viewModels<MainViewModel>()
    private val vipStudyViewModel: VipStudyViewModel by viewModels()

    init {
        setPageName("MainActivity")
    }

    val vBinding by lazy {
        ActivityMainBinding.inflate(layoutInflater)
    }

    @SuppressLint("SetTextI18n", "CheckResult")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(vBinding.root)
        lifecycle.addObserver(eventObserver)
        mainViewModel.bindViewPager(vBinding.mainViewLayout)
        mainViewModel.bindTabLayout(vBinding.bootomTabLayout)
        // Pager page changes move the tab bar's selection, and the listener below moves the pager
        // on tab taps, so the two stay in step in both directions.
        vBinding.mainViewLayout.addOnPageChangeListener(
            TabLayout.TabLayoutOnPageChangeListener(vBinding.bootomTabLayout)
        )
        vBinding.bootomTabLayout.addOnTabSelectedListener(object :
            ViewPagerTabSelectedListener(vBinding.mainViewLayout) {

            override fun onTabSelected(tab: TabLayout.Tab) {
                // The view model reports through the callback whether it handled the selection
                // itself; only when it passes false does the pager actually switch to the tab's
                // page.
                mainViewModel.onTabSelected(
                    tab,
                    pagerAdapter
                ) {
                    if (!it) {
                        super.onTabSelected(tab)
                    }
                }
                // The analytics key comes from the TabView's distinctId; only ids 0 to 3 are
                // tracked, so taps on tabs 4 and 5 record nothing.
                when ((tab.customView as TabView).distinctId) {
                    0 -> {
                        EventTracker.track(
                            this@MainActivity,
                            "vip_tab"
                        )
                    }

                    1 -> {
                        EventTracker.track(
                            this@MainActivity,
                            "discover_tab"
                        )
                    }

                    2 -> {
                        EventTracker.track(
                            this@MainActivity,
                            "study_tab"
                        )
                    }

                    3 -> {
                        EventTracker.track(
                            this@MainActivity,
                            "mine_tab"
                        )
                    }
                }

            }

        })
        vBinding.mainViewLayout.setScrollEnabled(false)
        // 刷新最新用户信息，获取VIP学习计划Tab开关
        UserBiz.getInstance().observeUserInfo(this) {
            // Parent lock info is loaded only when a user object is delivered.
            if (it != null) {
                ParentLockViewModel.loadParentLockInfo(this)
            }
            // Once tabs exist, an update rebuilds them only if the tab-plan flag has changed, e.g.
            // false to true clears, rebuilds and re-selects tab 4. While there is no adapter yet,
            // or its tabIds list is empty, the tabs are built unconditionally.
            if (pagerAdapter != null && !pagerAdapter?.tabIds.isNullOrEmpty()) {
                val wasEnabled = tabPlanEnabled
                tabPlanEnabled = MainViewModel.isTabPlanEnabled(this)
                if (tabPlanEnabled != wasEnabled) {
                    clearTabs()
                    setupTabs()
                    selectWrongBookTab()
                }
                return@observeUserInfo
            }
            tabPlanEnabled = MainViewModel.isTabPlanEnabled(this)
            setupTabs()
            selectWrongBookTab()
        }
        // After the login check the view model is refreshed and any pending outside-open request
        // is handled.
        UserBiz.getInstance().checkLoginStatus(this) { isLogined, userInfo ->
            mainViewModel.refresh(this)
            OutsideOpenAppHelper.handle(this)
        }
        BoardShadowDrawable.applyTo(
            vBinding.shadowView,
            intArrayOf(Color.parseColor("#ffffff")),
            dpToPx(this, 20f),
            Color.parseColor("#15000000"),
            dpToPx(this, 13f),
            0, -dpToPx(this, 2f)
        )
    }

    override fun onDestroy() {
        super.onDestroy()
        (application as App).onAppDestroy()
    }

    override fun onGlobalLayoutComplete(rootView: View) {
        super.onGlobalLayoutComplete(rootView)
        mainViewModel.onLayoutComplete(this)
    }

    /**
     * Last result of MainViewModel.isTabPlanEnabled; comparing it with a fresh value is what
     * decides whether the tabs get rebuilt.
     */
    @Volatile
    private var tabPlanEnabled = false

    @SuppressLint("CheckResult")
    override fun onResume() {
        prepareResume()
        super.onResume()
        UserBiz.getInstance().refreshVipStatus(this)
        // Called on every resume, so the sticky observers are set up again each time the activity
        // returns to the foreground.
        registerStickyEvents()
        OutsideOpenAppHelper.handle(this)
    }

    private fun registerStickyEvents() {
        EventBus.observeSticky(SessionOverdueEvent::class.java) {
            uiHandler().postDelayed({
                // Opens the login screen 200 ms after a session-overdue event is seen.
                LoginActivity.navigateToLogin()
            }, 200L)
        }
        EventBus.observeSticky(GradeEvent::class.java) {
            onChangeTabPlan(it)
        }
        EventBus.observeSticky(LoginComplete::class.java) {
            val currentTabId = mainViewModel.currentTabId()
            // Finds the current tab's live fragment through its position; if the id is absent,
            // indexOf gives -1 and the lookup returns null, so nothing below runs.
            val targetFragment = pagerAdapter?.let { it.fragments.get(it.tabIds.indexOf(currentTabId)) }
            if (targetFragment != null && targetFragment.needUserInfo) {
                mainViewModel.resetState()
                // Type 2 discards any pending TabIdEvent, while type 1 replays it as a tab switch
                // and refreshes the view model.
                if (2 == it.type) {
                    EventBus.removeSticky(TabIdEvent::class.java)
                }
                if (1 == it.type) {
                    EventBus.observeSticky(TabIdEvent::class.java) {
                        mainViewModel.onTabSwitch(Event(it.tabId))
                    }
                    mainViewModel.refresh(this)
                }
            }
        }
    }

    // 错题本Tab
    private fun selectWrongBookTab() {
        // Tab id 4 maps to TabWrongBookFragment in createTabFragment.
        selectTab(4)
    }

    private fun selectTab(tabId: Int) {
        // Selection runs 200 ms later on the UI handler, which is why doSelectTab first checks
        // isFinishing.
        uiHandler().postDelayed({
            doSelectTab(tabId)
        }, 200L)
    }

    private fun doSelectTab(tabId: Int) {
        if (isFinishing) {
            return
        }
        // If the adapter is not yet a MemberPagerAdapter, or the id is missing (indexOf gives -1,
        // getTabAt returns null and tab!! throws), the exception is caught and no tab is selected.
        try {
            val pagerAdapter = vBinding.mainViewLayout.adapter as MemberPagerAdapter
            val tabPosition = pagerAdapter.tabIds.indexOf(tabId)
            val tab = vBinding.bootomTabLayout.getTabAt(tabPosition)
            // The callback is empty, so unlike a tap this does not move the pager when the view
            // model leaves the selection unhandled.
            mainViewModel.onTabSelected(tab!!, pagerAdapter) {}
        } catch (t: Exception) {

        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onTabSwitchEvent(tabSwitch: Event) {
        eventObserver.onEvent(tabSwitch) {
            mainViewModel.onTabSwitch(tabSwitch)
        }
    }

    /** The server answered 401 to a logged-in request (posted from the request's thread): the session has expired. */
    @Subscribe
    fun onRequestResult(result: RequestResultEvent) {
        if (401 == result.code && UserBiz.getInstance().isLoggedIn()) {
            runOnUiThread { SessionOverdueActivity.start(this) }
        }
    }

    /**
     * Null until the first setupTabs call; the user-info observer uses this to tell the first
     * build from a later update.
     */
    @Volatile
    private var pagerAdapter: MemberPagerAdapter? = null
    /**
     * Adds the three TabViews in the same order as tabIds, so tab position i and page i share one
     * id; it never removes tabs, so a rebuild must call clearTabs first.
     */
    private fun setupTabs() {
        // 错题本、我的错题本、我的
        val tabIds = mutableListOf(4, 5, 3)
        TabView.addTab(
            vBinding.bootomTabLayout,
            TabView.createTab(
                vBinding.bootomTabLayout, 4,
                getString(R.string.wrong_book1),
                intArrayOf(
                    R.mipmap.icon_tab_note_unselected,
                    R.mipmap.icon_tab_note_selected
                ),
                null
            )
        )
        TabView.addTab(
            vBinding.bootomTabLayout,
            TabView.createTab(
                vBinding.bootomTabLayout, 5,
                getString(R.string.my_wrong_book),
                intArrayOf(
                    R.mipmap.icon_tab_my_wb_unselected,
                    R.mipmap.icon_tab_my_wb_selected
                ),
                null
            )
        )
        TabView.addTab(
            vBinding.bootomTabLayout,
            TabView.createTab(
                vBinding.bootomTabLayout, 3, getString(R.string.my),
                intArrayOf(
                    R.mipmap.icon_tab_me_unselected,
                    R.mipmap.icon_tab_me_selected
                ),
                null
            )
        )

        pagerAdapter = MemberPagerAdapter(
            supportFragmentManager, tabIds
        )
        vBinding.mainViewLayout.adapter = pagerAdapter
        // With three tabs the limit is 2, so every page stays alive once it has been created.
        vBinding.mainViewLayout.offscreenPageLimit = pagerAdapter!!.tabIds.size - 1
    }

    private fun clearTabs() {
        // Clearing the list the adapter holds drops getCount to 0 before notifyDataSetChanged,
        // leaving both pager and tab bar empty until setupTabs runs again.
        val pagerAdapter = vBinding.mainViewLayout.adapter as MemberPagerAdapter
        pagerAdapter.tabIds.clear()
        pagerAdapter.fragments.clear()
        pagerAdapter.notifyDataSetChanged()
        vBinding.bootomTabLayout.removeAllTabs()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onChangeTabPlan(ctp: GradeEvent) {
        // A stored sticky copy of this GradeEvent is removed first, so the same event is not
        // delivered again.
        val stickyGradeEvent = eventObserver.findSticky(ctp)
        stickyGradeEvent?.let {
            eventObserver.removeSticky(it)
        }
        eventObserver.onEvent(ctp) {
            val enabled = MainViewModel.isTabPlanEnabled(this)
            if (tabPlanEnabled != enabled) {
                tabPlanEnabled = enabled
                // The rebuild is posted with no delay, so it runs after the current dispatch
                // returns. tabIndex is then passed to selectTab as a tab id, so a selection lands
                // about 300 ms later (100 + 200); a negative value selects nothing.
                uiHandler().postDelayed({
                    clearTabs()
                    setupTabs()
                    if (ctp.tabIndex >= 0) {
                        uiHandler().postDelayed({
                            selectTab(ctp.tabIndex)
                        }, 100L)
                    }
                }, 0)
            }
        }
    }

    companion object {
        /* 根据tabId创建Fragment */
        fun createTabFragment(tabId: Int): BaseTabFragment {
            val bundle = Bundle()
            val fragment: BaseTabFragment
            // Each id from 0 to 5 maps to one fragment type built with that same id;
            // KEY_NEED_USER_INFO is true for ids 2 to 5 and false for 0 and 1, and any other id
            // throws.
            when (tabId) {
                0 -> {
                    bundle.putBoolean("KEY_NEED_USER_INFO", false)
                    fragment = TabVipStudyFragment(0)
                }

                4 -> {
                    bundle.putBoolean("KEY_NEED_USER_INFO", true)
                    fragment = TabWrongBookFragment(4)
                }

                2 -> {
                    bundle.putBoolean("KEY_NEED_USER_INFO", true)
                    fragment = TabMyMaterialFragment(2)
                }

                1 -> {
                    bundle.putBoolean("KEY_NEED_USER_INFO", false)
                    fragment = TabDiscoveryFragment(1)
                }

                3 -> {
                    bundle.putBoolean("KEY_NEED_USER_INFO", true)
                    fragment = TabPersonalFragment(3)
                }
                5 -> {
                    bundle.putBoolean("KEY_NEED_USER_INFO", true)
                    fragment = TabMyWrongBookFragment(5)
                }

                else -> throw RuntimeException("Create TAB error !!!")
            }
            fragment.arguments = bundle
            return fragment
        }

        fun launch(activity: BaseActivity) {
            // Starts the screen through ActivityNavigator rather than a direct intent.
            ActivityNavigator.startActivity(activity, MainActivity::class.java)
        }

        fun startActivity(act: Activity) {
            startActivityWithUri(act, null)
        }

        fun startActivityWithUri(act: Activity, uri: Uri?) {
            val intent = Intent(act, MainActivity::class.java)
            // Intent data is set only for a non-null uri, and both transition animations use
            // R.anim.none.
            if (uri != null) {
                intent.data = uri
            }
            act.startActivity(intent)
            act.overridePendingTransition(
                R.anim.none, R.anim.none
            )
        }

        /**
         * Reopens MainActivity as the only activity of a new task, e.g. after logout.
         */
        fun restart(activity: Activity) {
            val intent = Intent(activity, MainActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            activity.startActivity(intent)
        }
    }
}

package com.midero.homeschool.main.viewmodel

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.midero.homeschool.BaseActivity
import com.midero.homeschool.main.ui.activity.MainActivity
import com.midero.homeschool.main.ui.view.TabView
import com.midero.homeschool.user.UserBiz
import com.midero.homeschool.user.ui.activity.LoginActivity
import com.midero.homeschool.util.EventBus
import event.Event
import event.ReloadEvent
import prefs.PreferenceStore

/**
 * State of the main screen's tabs, shared by MainActivity and its tab fragments.
 */
class MainViewModel : ViewModel() {
    private var viewPager: ViewPager? = null
    private var tabLayout: TabLayout? = null
    private var currentTabId = -1

    /** A tab switch asked for before the tabs existed; applied by onLayoutComplete. */
    private var pendingTabId = -1

    fun bindViewPager(viewPager: ViewPager) {
        this.viewPager = viewPager
    }

    fun bindTabLayout(tabLayout: TabLayout) {
        this.tabLayout = tabLayout
    }

    /**
     * A tab not yet selected in the TabLayout is selected (its listener comes back here) and
     * [handled] gets true; for the selected tab the current id is recorded and [handled] gets
     * false, so the caller moves the pager.
     */
    fun onTabSelected(
        tab: TabLayout.Tab,
        adapter: MainActivity.MemberPagerAdapter?,
        handled: (Boolean) -> Unit
    ) {
        if (!tab.isSelected) {
            tab.select()
            handled(true)
            return
        }
        currentTabId = (tab.customView as? TabView)?.distinctId
            ?: adapter?.tabIds?.getOrNull(tab.position) ?: -1
        handled(false)
    }

    /** Switches to the tab with the event's id, if the bar has it. */
    fun onTabSwitch(event: Event) {
        if (!selectTabById(event.tabId)) {
            pendingTabId = event.tabId
        }
    }

    private fun selectTabById(tabId: Int): Boolean {
        val layout = tabLayout ?: return false
        for (i in 0 until layout.tabCount) {
            val tab = layout.getTabAt(i) ?: continue
            if ((tab.customView as? TabView)?.distinctId == tabId) {
                tab.select()
                return true
            }
        }
        return false
    }

    fun onLayoutComplete(activity: BaseActivity) {
        if (pendingTabId >= 0 && selectTabById(pendingTabId)) {
            pendingTabId = -1
        }
    }

    fun currentTabId(): Int = currentTabId

    /** Drops a tab switch still waiting. */
    fun resetState() {
        pendingTabId = -1
    }

    /** Refreshes the VIP answer from the server and has the tab pages reload their data. */
    fun refresh(activity: BaseActivity) {
        UserBiz.getInstance().refreshVipStatus(activity)
        EventBus.post(ReloadEvent())
    }

    /** Reloads the stored login state, then runs [complete]. */
    fun reload(activity: BaseActivity, complete: () -> Unit) {
        UserBiz.getInstance().checkLoginStatus(activity) { _, _ ->
            complete()
        }
    }

    /** Runs [complete] for a logged-in user; otherwise opens login. */
    fun checkLogin(activity: BaseActivity, complete: () -> Unit) {
        if (UserBiz.getInstance().isLoggedIn()) {
            complete()
        } else {
            LoginActivity.navigateToLogin()
        }
    }

    companion object {
        /** The flow-tab plan switch of SettingActivity ("SHOW_FLOW_TAB"). */
        fun isTabPlanEnabled(ctx: Context): Boolean {
            return PreferenceStore.get(ctx, "SHOW_FLOW_TAB", false)
        }
    }
}

/*
 * Serves as the shared base for tab fragments on the main screen. All tabs in one activity share
 * an activity-scoped MainViewModel, and each tab reads a need-user-info flag from its arguments
 * and passes every user-info update from UserBiz to its own onUserInfoChanged. Each resume
 * recolours the status bar and opens an analytics page, and each pause closes it. Subclasses build
 * their views in onViewReady, which runs after the base onViewCreated.
 */
package com.midero.homeschool.main.ui.fragment

import android.os.Bundle
import android.view.View
import androidx.fragment.app.activityViewModels
import com.midero.homeschool.BaseFragment
import com.midero.homeschool.R
import com.midero.homeschool.main.ui.lifecycle.EventbusObserver
import com.midero.homeschool.main.viewmodel.MainViewModel
import com.midero.homeschool.user.UserBiz
import com.midero.homeschool.user.bean.UserInfo
import com.midero.homeschool.util.StatusBarHelper
import com.umeng.analytics.MobclickAgent

abstract class BaseTabFragment(val tabId:Int) : BaseFragment() {

    /**
     * activityViewModels returns the instance owned by the host activity, so every tab in that
     * activity sees the same MainViewModel.
     */
    val mainViewModel: MainViewModel by activityViewModels()

    protected val eventbusObserver = EventbusObserver()

    var userInfo: UserInfo? = null


    /**
     * Stays false unless the arguments carry KEY_NEED_USER_INFO as true, because getBoolean
     * returns false for a missing key; only onCreate sets it.
     */
    var needUserInfo = false
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.apply {
            needUserInfo = this.getBoolean("KEY_NEED_USER_INFO")
        }
        // The update is stored in userInfo before the hook runs, so the hook and other members see
        // the same value.
        UserBiz.getInstance().observeUserInfo(this) {
            userInfo = it
            onUserInfoChanged(userInfo)
        }
        // Added in onCreate, so the observer follows this fragment's lifecycle events from
        // creation onward.
        lifecycle.addObserver(eventbusObserver)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        onViewReady(savedInstanceState)
    }

    override fun onPause() {
        super.onPause()
        // The class name is the page name, so each onPageStart in onResume is closed by this
        // matching onPageEnd.
        MobclickAgent.onPageEnd(javaClass.name)
    }

    override fun onResume() {
        super.onResume()
        // Only the shown tab is resumed (BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT), so the bar takes
        // its colour.
        initStatusBar(null)
        MobclickAgent.onPageStart(javaClass.name)
    }

    abstract fun onUserInfoChanged(userInfo: UserInfo?)

    /**设置状态栏颜色*/
    open fun initStatusBar(savedInstanceState: Bundle?) {
        // Subclasses can change the colour by overriding getPrimaryDarkColor without overriding
        // this method.
        StatusBarHelper.setStatusBarColor(getBaseActivity(), getPrimaryDarkColor())
    }

    /**界面初始化*/
    open fun onViewReady(savedInstanceState: Bundle?) {
    }

   /**状态栏颜色*/
    open fun getPrimaryDarkColor(): Int {
        return resources.getColor(R.color.colorPrimaryDark)
    }

    companion object

}

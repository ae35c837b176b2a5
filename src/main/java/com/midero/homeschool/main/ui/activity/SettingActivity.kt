/*
 * Settings screen opened through the ARouter path "/needLogin/setting". A shared click listener
 * sends the account, notification, resource lock and about rows to their screens by view id, and
 * the logout button calls UserBiz. The lock row's label follows ParentLockViewModel.lockLiveData
 * for as long as the activity lives. A flow-tab switch reads and writes SHOW_FLOW_TAB, and each
 * toggle posts a sticky GradeEvent that carries the user's grade and the new tab state.
 */
package com.midero.homeschool.main.ui.activity

import android.os.Bundle
import android.view.View
import com.alibaba.android.arouter.facade.annotation.Route
import com.alibaba.android.arouter.launcher.ARouter
import com.midero.homeschool.BaseActivity
import com.midero.homeschool.R
import com.midero.homeschool.user.UserBiz
import com.midero.homeschool.user.bean.ParentLock
import com.midero.homeschool.user.ui.activity.AccountManagerActivity
import com.midero.homeschool.user.ui.activity.ParentLockActivity
import com.midero.homeschool.user.viewmodel.ParentLockViewModel
import com.midero.homeschool.util.EventBus
import com.midero.toolkit.util.singleClick
import event.GradeEvent
import prefs.PreferenceStore
import app.viewbinding.SettingBinding

/**
 * Path and group must match the string built in openSetting, or navigation will not reach this
 * activity.
 */
@Route(path = "/needLogin/setting", group = "needLogin")
class SettingActivity : BaseActivity() {

    private val itemClickListener = View.OnClickListener {
        this.onItemClick(it)
    }

    /**
     * Monitor that the flow-switch toggle holds while it reads, stores, shows and posts the new
     * state.
     */
    private val flowLock = Any()

    private val bindingLazy = lazy {
        SettingBinding.inflate(layoutInflater)
    }
    val binding by bindingLazy

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)
        setPageTitle(getString(R.string.setting))
        binding.itemMyAccountManager.setOnClickListener(itemClickListener)
        binding.itemNotiSetting.setOnClickListener(itemClickListener)
        binding.itemResLockSetting.setOnClickListener(itemClickListener)
        binding.itemAbout.setOnClickListener(itemClickListener)
        binding.btnLoginOut.singleClick {
            UserBiz.getInstance().loginOut(this)
        }
        // Observing with this activity as owner ties updates to its lifecycle, and the label
        // refreshes each time the lock value changes.
        ParentLockViewModel.lockLiveData.observe(this) {
            onParentLockChanged(it)
        }
        // Starts from the stored value; it defaults to false when nothing has been saved yet.
        binding.itemFlowSwitch.isChecked = PreferenceStore.get(this, "SHOW_FLOW_TAB", false)
        binding.itemFlowSwitchBtn.singleClick {
            synchronized(flowLock) {
                // The new state is the inverse of what the switch shows. Example: unchecked
                // becomes true, is stored as true, and the event's second argument is 0; turning
                // it off sends 1.
                var enabled = !binding.itemFlowSwitch.isChecked
                PreferenceStore.putBoolean(this, "SHOW_FLOW_TAB", enabled)
                binding.itemFlowSwitch.isChecked = enabled
                EventBus.postSticky(GradeEvent(UserBiz.getInstance().getGrade(this), if (enabled) 0 else 1))
            }
        }
    }

    /**
     * Views whose id matches none of these branches are ignored.
     */
    private fun onItemClick(v: View) {
        when (v.id) {
            R.id.itemNotiSetting -> {
                NotificationSettingActivity.launch(this)
            }
            R.id.itemResLockSetting -> {
                ParentLockActivity.launch()
            }
            R.id.itemAbout -> {
                AboutActivity.launch(this)
            }
            R.id.itemMyAccountManager -> {
                AccountManagerActivity.start(this)
            }
        }
    }

    /**
     * A null lock shows go_to_setting just as a lock that is not set does; only a lock whose
     * hasSet() is true shows has_opened.
     */
    private fun onParentLockChanged(parentLock: ParentLock?) {
        binding.labelResLockSetting.text = getString(
            if (parentLock != null && parentLock.hasSet()) R.string.has_opened else R.string.go_to_setting
        )
    }

    companion object {
        /**
         * Navigates with an empty bundle, so the screen gets no arguments.
         */
        fun openSetting() {
            val bundle = Bundle()
            ARouter.getInstance().build("/needLogin/setting").with(bundle).navigation()
        }
    }

}

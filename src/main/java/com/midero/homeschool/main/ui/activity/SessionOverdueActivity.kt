/*
 * Shows a bottom-sliding notice that the session has expired, with a sign-out button as its only
 * action. Key presses are swallowed, so back cannot dismiss it. Tapping the button posts a sticky
 * SessionOverdueEvent and then logs out through UserBiz.
 */
package com.midero.homeschool.main.ui.activity

import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.ViewGroup

import app.viewbinding.SessionOverdueBinding

import com.midero.homeschool.BaseActivity
import com.midero.homeschool.R
import com.midero.homeschool.user.UserBiz
import com.midero.homeschool.util.EventBus
import com.midero.toolkit.util.singleClick

import event.SessionOverdueEvent

class SessionOverdueActivity : BaseActivity() {

    val vBinding by lazy {
        SessionOverdueBinding.inflate(layoutInflater)
    }

    companion object {
        fun start(activity: BaseActivity) {
            activity.startActivity(Intent(activity, SessionOverdueActivity::class.java))
        }
    }

    /**
     * Returns true for every key, consuming back and all other keys.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        return true
    }

    override fun goBack() {
        finish()
    }

    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.none, R.anim.push_bottom_out)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Set before super.onCreate so the screen slides in from the bottom; finish plays the
        // matching slide-out.
        overridePendingTransition(R.anim.push_bottom_in, R.anim.none)
        super.onCreate(savedInstanceState)
        setContentView(vBinding.root)
        val window = window
        // Full width, with height wrapping the content.
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        vBinding.btnLoginOut.singleClick {
            EventBus.postSticky(SessionOverdueEvent())
            UserBiz.getInstance().loginOut(this)
        }
    }
}

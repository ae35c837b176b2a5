/*
 * Shows a full-screen, dialog-style page whose title, message and single button text arrive as
 * intent extras from start. It opens and closes with fade transitions. Tapping the button or the
 * root view finishes it, while key presses are swallowed.
 */
package com.midero.homeschool.main.ui.activity

import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.midero.homeschool.BaseActivity
import com.midero.homeschool.R
import com.midero.homeschool.bindView
import com.midero.toolkit.util.ClickBinder

class DialogActivity : BaseActivity() {

    companion object {
        fun start(activity: BaseActivity, title: String, message: String, btnStr: String) {
            // These extra keys must match the ones read in onCreate.
            val intent = Intent(activity, DialogActivity::class.java)
            intent.putExtra("title", title)
            intent.putExtra("message", message)
            intent.putExtra("btn_str", btnStr)
            activity.startActivity(intent)
        }
    }

    val rootView: View by bindView(R.id.root_view)

    override fun onCreate(savedInstanceState: Bundle?) {
        // Set before super.onCreate so the page fades in.
        overridePendingTransition(R.anim.fade_in, R.anim.none)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_dialog_simple)
        // Makes the window fill the screen, so the root view can catch taps around the content.
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        this.intent?.also {
            findViewById<TextView>(R.id.tvTitleView).text = it.getStringExtra("title")
            findViewById<TextView>(R.id.tvMessageView).text = it.getStringExtra("message")
            findViewById<TextView>(R.id.btnNegative).text = it.getStringExtra("btn_str")
        }

        ClickBinder.bind(findViewById<TextView>(R.id.btnNegative), 100L) {
            finish()
        }

        rootView.setOnClickListener {
            finish()
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Consuming every key, including back, leaves the button and the root view as the only
        // ways to close.
        return true
    }

    override fun goBack() {
        finish()
    }

    override fun finish() {
        super.finish()
        // Runs on every close, including goBack, so the page always fades out.
        overridePendingTransition(R.anim.none, R.anim.fade_out)
    }

}

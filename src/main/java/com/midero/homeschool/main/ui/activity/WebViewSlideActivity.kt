/*
 * Shows a web page inside a sliding drawer. start puts an OpenNewWebPage into the "__DATA" extra,
 * and onCreate sets the inflated root as content, reads that extra and wires the close view. The
 * web work waits for onGlobalLayoutComplete. That method builds the WebViewHelper, ties load
 * progress to the loading overlay, title info to the bar title and drawer scrolling to the header
 * shadow, and then loads the page's url with its headers. Taps on the root or the close view both
 * go through goBack.
 */
package com.midero.homeschool.main.ui.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.google.gson.JsonObject
import com.midero.homeschool.BaseBoardActivity
import com.midero.homeschool.R
import com.midero.homeschool.bindColor
import com.midero.homeschool.bindView
import com.midero.homeschool.main.ui.view.CustomWebView
import com.midero.homeschool.main.webengine.WebViewContract
import com.midero.homeschool.main.webengine.WebViewContract.WebTitleInfo
import com.midero.homeschool.main.webengine.WebViewHelper
import com.midero.homeschool.view.SlidingView

open class WebViewSlideActivity : BaseBoardActivity() {
    /**
     * The bindView lazies look up their views by id on first access, so they must not be read
     * before setContentView.
     */
    private val slidingDescLayoutLazy = bindView<CustomWebView>(R.id.define_sliding_desc_layout)
    private val slideCloseViewLazy = bindView<View>(R.id.slide_close_view)
    protected open val slideCloseView: View get() = slideCloseViewLazy.value
    private val slidingContentLayoutLazy = bindView<RelativeLayout>(R.id.define_sliding_content_layout)
    private var webPage: WebViewContract.OpenNewWebPage? = null
    /**
     * Assigned in onGlobalLayoutComplete; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    protected lateinit var webViewHelper: WebViewHelper


    /**
     * Inflated once with no parent; onCreate hands this same view to setContentView.
     */
    private val rootViewLazy = lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        LayoutInflater.from(this).inflate(R.layout.activity_slide_board_webview, null, false)
    }
    val rootView: View by rootViewLazy

    /**
     * Open, so a subclass can supply the web view that the helper drives.
     */
    protected open val slidingDescLayout: CustomWebView get() = slidingDescLayoutLazy.value
    val slidingContentLayout: RelativeLayout get() = slidingContentLayoutLazy.value


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(rootView)
        webPage = intent.getParcelableExtra("__DATA")
        slideCloseView.setOnClickListener {
            onCloseClick(it)
        }
    }

    private fun onCloseClick(it: View?) {
        goBack()
    }


    private fun onRootClick(it: View?) {
        goBack()
    }

    override fun onGlobalLayoutComplete(root: View) {
        webViewHelper = WebViewHelper(this, slidingDescLayout)
        webViewHelper.setPageLoadListener(object : WebViewContract.PageLoadListener {
            override fun onProgressChanged(progress: Int) {
                // The overlay is hidden only when progress reaches 100; lower values leave it as
                // it is.
                if (progress >= 100) {
                    findViewById<ConstraintLayout>(R.id.loadingAnimLayout).visibility = View.GONE
                }
            }

        })
        webViewHelper.setEventUIHandler(object : WebViewContract.IEventUIHandler {
            override fun setTitleInfo(info: WebTitleInfo?) {
                // Null title info is ignored. Otherwise the text change is posted to uiHandler and
                // runs later on that handler's looper.
                info ?: return
                uiHandler().post {
                    updateTitle(info)
                }
            }

            override fun setOnResumeRefreshH5(refresh: Boolean) {

            }

            // Always answers the page with an empty string, whatever the code or data.
            override fun passDataToApp(code: Int, data: JsonObject?): String {
                return ""
            }

            override fun onPageStartedLoad(url: String) {
            }

            override fun onPageFinishedLoad(url: String) {
            }

            private fun updateTitle(info: WebTitleInfo) {

                findViewById<TextView>(R.id.barTitleView).text = info.title
            }
        })
        rootView.setOnClickListener {
            onRootClick(it)
        }
        val slideDrawer = findViewById<SlidingView>(R.id.slidingdrawer)
        slideDrawer.setScrollListener(object : SlidingView.ScrollListener {
            override fun onCollapsed() {
            }

            // An offset of 0 hides the header shadow, and any other offset shows it.
            override fun onScrolled(offset: Int) {
                if (offset == 0) {
                    findViewById<View>(R.id.headShadowView).visibility = View.GONE
                } else {
                    findViewById<View>(R.id.headShadowView).visibility = View.VISIBLE
                }
            }

            override fun onExpanded() {
            }

            override fun onPositionChanged(position: Int) {
            }

        })


        // Needs the "__DATA" extra from start; if onCreate read null, the !! throws here.
        webViewHelper.loadUrl(webPage!!.url, webPage!!.headersMap)


        // The overlay is shown after loadUrl is called and is hidden again by the progress
        // listener at 100.
        findViewById<ConstraintLayout>(R.id.loadingAnimLayout).visibility = View.VISIBLE
    }


    companion object {
        fun start(activity: Activity, openNewWebPage: WebViewContract.OpenNewWebPage) {
            val intent = Intent(activity, WebViewSlideActivity::class.java)
            intent.putExtra("__DATA", openNewWebPage)
            activity.startActivity(intent)

        }
    }

    private val transparentColor by bindColor(R.color.transparent_30)

}

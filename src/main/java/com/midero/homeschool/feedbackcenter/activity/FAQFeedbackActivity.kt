/*
 * Reads the FAQPreBean from the intent and asks the view model for that item's labels. One
 * tappable row is added per label, and each row opens the edit form with the same pre bean and its
 * own label. A committed-feedback event on the event bus finishes this screen.
 */
package com.midero.homeschool.feedbackcenter.activity

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.ViewModelProviders
import com.midero.homeschool.BaseActivity
import com.midero.homeschool.R
import com.midero.homeschool.feedbackcenter.bean.FAQPreBean
import com.midero.homeschool.feedbackcenter.viewmodel.FAQFeedbackViewModel
import com.midero.homeschool.util.ActivityNavigator
import com.midero.homeschool.util.EventBus
import com.midero.homeschool.util.showToastText

/**
 * The FAQ / feedback centre for one item: the server's FAQ labels for it; a label opens the feedback form
 * (FAQFeedbackEditActivity). Closes once a feedback has been sent.
 */
class FAQFeedbackActivity : BaseActivity() {
    private val viewModel by lazy { ViewModelProviders.of(this).get(FAQFeedbackViewModel::class.java) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_faq_feedback)
        setPageTitle(getString(R.string.faq_feedback_title_str))
        // A missing extra falls back to a default bean, so the request still runs with input type
        // 0 and an empty product id.
        val preBean = intent.getParcelableExtra<FAQPreBean>("faq_pre_bean") ?: FAQPreBean()
        val listView = findViewById<LinearLayout>(R.id.faqLabelListView)
        viewModel.loadLabels(preBean) { labels ->
            if (labels == null) showToastText(this, getString(R.string.net_client_exception))
            labels?.forEach { label ->
                val item = layoutInflater.inflate(R.layout.view_faq_label_item, listView, false) as TextView
                item.text = label.name
                // Every row carries this same transition name, and the tapped view itself is
                // passed on to the edit screen's start.
                item.transitionName = "faq_label_name"
                item.setOnClickListener { FAQFeedbackEditActivity.start(this, it, preBean, label) }
                listView.addView(item)
            }
            findViewById<View>(R.id.faqLabelEmptyView).visibility = if (labels.isNullOrEmpty()) View.VISIBLE else View.GONE
        }
        // Subscribed in onCreate; any CommittedEvent that arrives closes this screen.
        EventBus.subscribe(FAQFeedbackViewModel.CommittedEvent::class.java) { finish() }
    }

    companion object {
        fun launch(activity: BaseActivity, preBean: FAQPreBean) {
            // The key matches the one onCreate reads back.
            ActivityNavigator.startActivity(activity, FAQFeedbackActivity::class.java, Bundle().apply { putParcelable("faq_pre_bean", preBean) })
        }
    }
}

/*
 * Shows a static screen of study tips. The toolbar's back arrow acts as the back button, the body
 * is a string resource rendered as HTML, and each run of setupView records a view in analytics.
 */
package com.cyriro.feature.dashboard

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.cyriro.analytics.AnalyticsTracker
import com.cyriro.base.BaseActivity
import com.cyriro.clepbiology.R
import kotlinx.android.synthetic.main.activity_helpful_info.*

/**
 * Study tips and facts about the exam.
 */
class HelpfulInfoActivity : BaseActivity() {

    companion object {
        fun createIntent(context: Context): Intent {
            return Intent(context, HelpfulInfoActivity::class.java)
        }
    }

    override fun createView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.activity_helpful_info, container, false)
    }

    override fun setupView(contentView: View, savedInstanceState: Bundle?) {
        toolbar.setTitle(R.string.helpful_info)
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_slate_24dp)
        toolbar.setNavigationOnClickListener { onBackPressed() }
        // The resource is parsed with Html.fromHtml, so its markup becomes styled text rather than
        // showing as plain characters.
        studyTipsContentTextView.text = Html.fromHtml(getString(R.string.helpful_info_content))
        AnalyticsTracker.trackHelpfulInfoViewed()
    }
}

/*
 * Runs a three-button survey on whether the user passed, and each button logs its own analytics
 * event. Passed lists the brand config's related apps that have a package name in place of the
 * buttons, or shows a congratulation toast and closes when none qualify. Not great opens the
 * helpful info screen and closes this one, while not sure schedules the prompt job to come back
 * later and closes. Tapping a related app opens its store page.
 */
package com.cyriro.feature.dashboard

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import com.commit451.aloy.AloyAdapter
import com.cyriro.App
import com.cyriro.adapter.RelatedAppViewHolder
import com.cyriro.analytics.AnalyticsTracker
import com.cyriro.base.BaseActivity
import com.cyriro.clepbiology.R
import com.cyriro.job.PassFailPromptJob
import com.cyriro.shared.BrandConfig
import kotlinx.android.synthetic.main.activity_pass_exam.*
import java.util.concurrent.TimeUnit

/**
 * Asks, once the exam date is past, whether the user passed. Passing offers the brand's other apps, failing offers
 * the helpful study information, and "not sure" asks again some days later.
 */
class PassExamActivity : BaseActivity() {

    companion object {
        fun createIntent(context: Context): Intent {
            return Intent(context, PassExamActivity::class.java)
        }
    }

    override fun createView(inflater: LayoutInflater, group: ViewGroup?, bundle: Bundle?): View {
        return inflater.inflate(R.layout.activity_pass_exam, group, false)
    }

    override fun setupView(view: View, bundle: Bundle?) {
        toolbar.setNavigationIcon(R.drawable.ic_close_slate_24dp)
        toolbar.setNavigationOnClickListener {
            onBackPressed()
        }

        val brandConfig = App.instance.brandConfigHelper.brandConfig
        buttonPassed.setOnClickListener {
            AnalyticsTracker.trackExitSurveyPassed()
            // Apps with no package name are dropped, because openRelatedApp needs one for the
            // store link; a null list counts as empty.
            val relatedApps = brandConfig.relatedApps.orEmpty().filter { it.packageName != null }
            if (relatedApps.isEmpty()) {
                showToast(getString(R.string.pass_exam_congratulations))
                finish()
            } else {
                showRelatedApps(relatedApps)
            }
        }
        buttonNotGreat.setOnClickListener {
            AnalyticsTracker.trackExitSurveyFailed()
            AnalyticsTracker.trackHelpfulInfoFailed()
            startActivity(HelpfulInfoActivity.createIntent(this))
            finish()
        }
        buttonNotSure.setOnClickListener {
            AnalyticsTracker.trackNotSureExitSurvey()
            // The delay falls back to 7 days when the config has none, and 7 days becomes
            // 604800000 ms for the job.
            val days = brandConfig.numberOfDaysAfterNotSureToPrompt ?: 7
            PassFailPromptJob.schedule(TimeUnit.DAYS.toMillis(days.toLong()))
            finish()
        }
    }

    private fun showRelatedApps(relatedApps: List<BrandConfig.RelatedApp>) {
        textTitle.setText(R.string.pass_exam_congratulations)
        textDescription.setText(R.string.pass_exam_other_apps)
        // The survey buttons are hidden and the list reuses the same screen, so the title and
        // description switch to the congratulation text.
        listOf(buttonPassed, buttonNotGreat, buttonNotSure).forEach { it.visibility = View.GONE }
        val adapter = AloyAdapter<BrandConfig.RelatedApp, RelatedAppViewHolder>({ parent, _ ->
            RelatedAppViewHolder.create(parent)
        }, { holder, relatedApp ->
            holder.bind(relatedApp)
            holder.itemView.setOnClickListener { openRelatedApp(relatedApp) }
        })
        relatedApps.forEach { adapter.add(it) }
        listOtherApps.layoutManager = LinearLayoutManager(this)
        listOtherApps.adapter = adapter
        listOtherApps.visibility = View.VISIBLE
    }

    private fun openRelatedApp(relatedApp: BrandConfig.RelatedApp) {
        // The analytics key prefers the bundle identifier and falls back to the package name,
        // which the filter in setupView guarantees is non-null.
        AnalyticsTracker.trackCrossSell(relatedApp.bundleIdentifier ?: relatedApp.packageName!!)
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=${relatedApp.packageName}")))
        } catch (e: ActivityNotFoundException) {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=${relatedApp.packageName}")))
        }
    }
}

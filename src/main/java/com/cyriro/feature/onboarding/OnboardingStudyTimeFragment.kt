/*
 * Shows the onboarding step where the user picks a time of day for studying and then either turns
 * notifications on or skips. Each pick in the list is reported back through the adapter's
 * callback, which reveals the notification section. The turn-on button saves and tracks the pick
 * only if one was made. Both buttons record their choice in analytics and advance the onboarding
 * host.
 */
package com.cyriro.feature.onboarding

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.cyriro.analytics.AnalyticsTracker
import com.cyriro.clepbiology.R
import app.ext.anim.fadeIn
import kotlinx.android.synthetic.main.fragment_onboarding_study_time.*

class OnboardingStudyTimeFragment : OnboardingStepFragment() {

    private lateinit var adapter: StudyTimeAdapter

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_onboarding_study_time, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The callback runs on every tap, but the visibility check makes the fade-in happen only
        // on the first pick.
        adapter = StudyTimeAdapter {
            if (rootNotifications.visibility != View.VISIBLE) {
                rootNotifications!!.visibility = View.VISIBLE
                rootNotifications.fadeIn()
            }
        }
        buttonTurnOnNotifications!!.setOnClickListener {
            // Without a pick, the button still tracks enabled notifications and advances, just
            // without saving a study time.
            if (adapter.selected != null) {
                AnalyticsTracker.trackStudyPreference(adapter.selected!!)
                onboardingHost.saveStudyTime(adapter.selected!!)
            }
            AnalyticsTracker.trackNotificationsEnabled()
            onboardingHost.next()
        }
        buttonMaybeLater!!.setOnClickListener {
            AnalyticsTracker.trackSkipNotifications()
            onboardingHost.next()
        }
        list!!.adapter = adapter
        // Fills the list with the three fixed choices; nothing is selected until the user taps
        // one.
        adapter.replaceItems(TimeOfDay.ALL)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object Factory {

        fun newInstance(): OnboardingStudyTimeFragment {
            val fragment = OnboardingStudyTimeFragment()
            fragment.arguments = Bundle()
            return fragment
        }
    }
}

/*
 * Onboarding step that offers a choice between exploring premium and continuing on the free plan.
 * Both choices go through the OnboardingHost that OnboardingStepFragment resolves. Once the view
 * exists, it also shows the cached practice question total.
 */
package com.cyriro.feature.onboarding

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.cyriro.analytics.AnalyticsTracker
import com.cyriro.clepbiology.R
import com.cyriro.cache.QuestionCache
import com.cyriro.extensions.NumberFormatter
import com.cyriro.extensions.bindToLifecycle
import kotlinx.android.synthetic.main.fragment_onboarding_current_plan.*
import timber.log.Timber

class CurrentPlanFragment : OnboardingStepFragment() {

    companion object {
        /**
         * Sets an empty arguments Bundle, so the fragment takes no parameters.
         */
        fun newInstance() : CurrentPlanFragment {
            val fragment = CurrentPlanFragment()
            val bundle = Bundle()
            fragment.arguments = bundle
            return fragment
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_onboarding_current_plan, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        buttonPremium.setOnClickListener {
            AnalyticsTracker.trackExplorePremium()
            onboardingHost.openUpgrade()
        }
        buttonFree.setOnClickListener {
            onboardingHost.next()
            AnalyticsTracker.trackContinueWithFreeCurrentPlan()
        }
        bindPracticeQuestions()
    }

    private fun bindPracticeQuestions() {
        // This is called from onViewCreated because the callback writes into
        // textPracticeQuestions. bindToLifecycle ties the subscription to this fragment. Each
        // emitted count is formatted with NumberFormatter, and stream errors are only logged
        // through Timber.
        QuestionCache.questionCounts.bindToLifecycle(this).subscribe({ counts ->
            textPracticeQuestions.text = NumberFormatter.format(counts.questionCount)
        }, { Timber.e(it) })
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}

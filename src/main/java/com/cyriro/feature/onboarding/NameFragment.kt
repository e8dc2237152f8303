/*
 * Onboarding step that collects the user's first name, hands it to the OnboardingHost to store,
 * and then advances the flow.
 */
package com.cyriro.feature.onboarding

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.cyriro.analytics.AnalyticsTracker
import com.cyriro.clepbiology.R
import kotlinx.android.synthetic.main.fragment_onboarding_name.*

class NameFragment : OnboardingStepFragment() {

    companion object {
        fun newInstance() : NameFragment {
            val fragment = NameFragment()
            val bundle = Bundle()
            fragment.arguments = bundle
            return fragment
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_onboarding_name, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Any keyboard editor action submits the same way as the continue button. Returning true
        // marks the action as consumed.
        textFirstName.editText?.setOnEditorActionListener { _, _, _ ->
            submitName()
            true
        }
        buttonContinue.setOnClickListener { submitName() }
    }

    // Tracks the event, saves the current text through the host, then advances. The text may be
    // empty. Saving comes first so the name is stored before the pager moves on.
    private fun submitName() {
        AnalyticsTracker.trackFirstNameOnboarding()
        onboardingHost.saveName(textFirstName.editText!!.text.toString())
        onboardingHost.next()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}

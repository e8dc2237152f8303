/*
 * Base for onboarding steps that finds their OnboardingHost when attached.
 */
package com.cyriro.feature.onboarding

import android.content.Context
import com.cyriro.base.BaseFragment

open class OnboardingStepFragment : BaseFragment() {

    lateinit var onboardingHost: OnboardingHost

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Prefers the parent fragment, then the context. Attaching throws if neither implements
        // OnboardingHost.
        onboardingHost = parentFragment as? OnboardingHost
                ?: (this.context as? OnboardingHost ?:
                throw IllegalStateException(javaClass.simpleName + " must be attached to a parent that implements the class passed in onAttach"))
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}

/*
 * Turns the given list of pages into onboarding fragments, one per entry in list order, so callers
 * choose which steps appear.
 */
package com.cyriro.feature.onboarding

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

/**
 * The onboarding steps: first name, study time, then the current plan with its upgrade offer.
 */
class OnboardingStepAdapter(fm: FragmentManager, private val pages: List<OnboardingPage>) : FragmentStatePagerAdapter(fm) {

    sealed class OnboardingPage {
        object Name : OnboardingPage()
        object StudyTime : OnboardingPage()
        object Upgrade : OnboardingPage()
    }

    override fun getCount(): Int = pages.size

    /**
     * The sealed class makes this when cover every page kind, so a new kind must add its fragment
     * here.
     */
    override fun getItem(position: Int): Fragment = when (pages[position]) {
        is OnboardingPage.Name -> NameFragment.newInstance()
        is OnboardingPage.StudyTime -> OnboardingStudyTimeFragment.newInstance()
        is OnboardingPage.Upgrade -> CurrentPlanFragment.newInstance()
    }
}

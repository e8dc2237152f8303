package com.cyriro.feature.onboarding

/**
 * What the onboarding steps ask of the screen that holds them.
 */
interface OnboardingHost {
    fun saveName(name: String)
    fun saveStudyTime(studyTime: TimeOfDay)
    fun openUpgrade()
    /**
     * The steps call back here to save their input and then advance with next.
     */
    fun next()
}

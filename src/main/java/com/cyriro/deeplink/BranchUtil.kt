/*
 * Maps a deep link string to exactly one screen callback. handleLink extracts the route,
 * normalizes it and matches it against a fixed set of routes. Anything unmatched goes to
 * onUnhandledLink with the original link. The caller implements Callback and decides how each
 * screen opens.
 */
package com.cyriro.deeplink

import android.net.Uri
import java.util.Locale

/**
 * The app's router for deep links: reads the route of a link and calls the [Callback]'s matching screen.
 * The route is the link's path (`https://<host>/<route>`) or host and path (`clepbiology://<route>`), e.g.
 * `clepbiology://qotd/history`.
 */
class BranchUtil(private val callback: Callback) {

    /**
     * Implemented by the caller; each handleLink call invokes exactly one of these.
     */
    interface Callback {
        fun onOpenLogin()
        fun onUnhandledLink(link: String)
        fun onOpenDashboard()
        fun onOpenPremium()
        fun onOpenHelpfulInfo()
        fun onOpenSignUp()
        fun onOpenTutors()
        fun onOpenQuestionOfTheDayHistory()
        fun onOpenPractice()
        fun onOpenQuestionOfTheDay()
        fun onOpenSettings()
        fun onOpenExamReadiness()
        fun onOpenExamHistory()
        fun onOpenProfile()
        fun onStartExam()
    }

    fun handleLink(link: String) {
        val uri = Uri.parse(link)
        val path = if (uri.scheme == "http" || uri.scheme == "https") {
            uri.path
        } else {
            (uri.host ?: "") + (uri.path ?: "")
        }
        when (path.orEmpty().trim('/').toLowerCase(Locale.US)) {
            "login" -> callback.onOpenLogin()
            "signup", "sign-up" -> callback.onOpenSignUp()
            "", "dashboard" -> callback.onOpenDashboard()
            "premium", "upgrade" -> callback.onOpenPremium()
            "helpful-info" -> callback.onOpenHelpfulInfo()
            "tutors" -> callback.onOpenTutors()
            "qotd/history" -> callback.onOpenQuestionOfTheDayHistory()
            "practice" -> callback.onOpenPractice()
            "qotd" -> callback.onOpenQuestionOfTheDay()
            "settings" -> callback.onOpenSettings()
            "exam-readiness" -> callback.onOpenExamReadiness()
            "exam-history" -> callback.onOpenExamHistory()
            "profile" -> callback.onOpenProfile()
            "exam" -> callback.onStartExam()
            else -> callback.onUnhandledLink(link)
        }
    }
}

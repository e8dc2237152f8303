package com.cyriro.platform

import io.reactivex.Completable

/**
 * The Completable is SupportManager.registerUser() itself, so its errors and timing come from that
 * call.
 */
object ExamDateHelper {

    /**
     * Sends the user's dates to support again, so that the days it counts to the exam and to the
     * end of a classic licence are current.
     */
    fun updateDaysUntilExam(): Completable = SupportManager.registerUser()
}

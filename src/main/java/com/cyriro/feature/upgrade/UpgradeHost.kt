package com.cyriro.feature.upgrade

import com.cyriro.model.QuestionCounts

/**
 * The screen that holds the plan cards ([UpgradeFragment]): it buys a plan, leaves the flow and knows the question counts.
 */
interface UpgradeHost {

    fun purchaseUltimate()

    fun purchaseClassic()

    fun continueWithFree()

    /**
     * Each plan card calls back here; questionCounts may be null, and the cards must handle that.
     */
    fun choosePath(path: PaymentPath)

    fun questionCounts(): QuestionCounts?
}

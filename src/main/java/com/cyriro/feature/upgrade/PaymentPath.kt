/*
 * Pairs each premium tier with the ordered perk rows shown on the upgrade screens.
 * fromPremiumStatus turns a billing PremiumStatus into the matching entry. Subscription and
 * Ultimate carry identical lists ending in the Pass Guarantee perk, the only perk with a subtitle
 * and description. Classic has four plain perks, and Free lists two perks marked as not included.
 */
package com.cyriro.feature.upgrade

import com.cyriro.billing.PremiumStatus

enum class PaymentPath(val features: List<Perk>) {
    /**
     * The Pass Guarantee entry here is the only kind of row whose disclaimer button PerkViewHolder
     * makes visible, because visibility depends on subtitle being non-null.
     */
    Subscription(listOf(
            Perk("Study Specific Subjects"),
            Perk("Mobile & Web Access"),
            Perk("Create Larger Exams"),
            Perk("Endless Question of the Day"),
            Perk(
                    message = "Pass Guarantee",
                    subtitle = "Study hard, get results.",
                    description = "Attempt all of the practice questions in the Ultimate plan to be eligible for" +
                            " our Pass Guarantee.\nWe’ll completely refund or reimburse your purchase if you fail" +
                            " your exam.  Visit our help center in the Settings menu for more info."
            )
    )),

    Ultimate(listOf(
            Perk("Study Specific Subjects"),
            Perk("Mobile & Web Access"),
            Perk("Create Larger Exams"),
            Perk("Endless Question of the Day"),
            Perk(
                    message = "Pass Guarantee",
                    subtitle = "Study hard, get results.",
                    description = "Attempt all of the practice questions in the Ultimate plan to be eligible for" +
                            " our Pass Guarantee.\nWe’ll completely refund or reimburse your purchase if you fail" +
                            " your exam.  Visit our help center in the Settings menu for more info."
            )
    )),

    Classic(listOf(
            Perk("Study Specific Subjects"),
            Perk("Mobile & Web Access"),
            Perk("Create Larger Exams"),
            Perk("Question of the Day Access")
    )),

    /**
     * included = false makes PerkViewHolder draw a dot instead of a check, and PerkAdapter shrinks
     * that icon to 8dp for this tier.
     */
    Free(listOf(
            Perk("Take Quick Exams", included = false),
            Perk("Try Question of the Day", included = false)
    ));

    companion object {
        fun fromPremiumStatus(premiumStatus: PremiumStatus): PaymentPath {
            // This when has no else branch, so it compiles only while it covers every
            // PremiumStatus value; a new status needs a new branch here.
            return when (premiumStatus) {
                PremiumStatus.SUBSCRIPTION -> Subscription
                PremiumStatus.ULTIMATE -> Ultimate
                PremiumStatus.CLASSIC -> Classic
                PremiumStatus.FREE -> Free
            }
        }
    }
}

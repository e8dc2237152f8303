/*
 * The plan a user holds: free, classic, ultimate or subscription.
 */
package com.cyriro.billing

enum class PremiumStatus {
    FREE, CLASSIC, ULTIMATE, SUBSCRIPTION
}

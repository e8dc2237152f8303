/*
 * Holds per-brand app settings read from JSON through Moshi, with each Kotlin property bound to a
 * wire key by its @Json name. Every field is nullable and defaults to null, so a missing key or a
 * JSON null leaves that property null. Several flag-like and numeric settings arrive as strings,
 * so callers must convert them. Related apps are read as a nested list of RelatedApp entries.
 */
package com.cyriro.shared

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class BrandConfig(
    @Json(name = "kBundleId") val bundleId: String? = null,
    @Json(name = "kCloudFolder") val cloudFolder: String? = null,
    @Json(name = "kDescriptiveName") val descriptiveName: String? = null,
    @Json(name = "kCategory") val category: String? = null,
    @Json(name = "kAppName") val appName: String? = null,
    @Json(name = "kDescription") val description: String? = null,
    @Json(name = "kPrimaryThemeColor") val primaryThemeColor: String? = null,

    // Social messaging
    @Json(name = "kMentionUsMessage") val mentionUsMessage: String? = null,
    @Json(name = "kMentionUsBonuses") val mentionUsBonuses: String? = null,
    @Json(name = "kFollowUsBonuses") val followUsBonuses: String? = null,
    @Json(name = "kLikeUsBonuses") val likeUsBonuses: String? = null,
    @Json(name = "kRateUsBonuses") val rateUsBonuses: String? = null,

    @Json(name = "kQotDLimit") val qotdLimit: String? = null,

    // App behavior flags
    @Json(name = "kIsPartnership") val isPartnership: Boolean? = null,
    @Json(name = "kFreeQuestions") val freeQuestions: String? = null,
    @Json(name = "kPPId") val ppId: String? = null,
    @Json(name = "kUserVoiceForumID") val userVoiceForumId: String? = null,
    @Json(name = "kUserVoiceTopicId") val userVoiceTopicId: String? = null,
    @Json(name = "kDisplayReferences") val displayReferences: String? = null,
    @Json(name = "kAlwaysPremiumApp") val alwaysPremiumApp: String? = null,
    @Json(name = "kFBLikeUs") val fbLikeUs: String? = null,
    @Json(name = "kFBMentionUs") val fbMentionUs: String? = null,
    @Json(name = "kTwitterFollow") val twitterFollow: String? = null,
    @Json(name = "kHideUnlockMore") val hideUnlockMore: Boolean? = null,
    @Json(name = "kWhiteLabelApp") val whiteLabelApp: String? = null,

    @Json(name = "numberOfDaysAfterExamToPrompt") val numberOfDaysAfterExamToPrompt: Int? = null,
    @Json(name = "numberOfDaysAfterInstallToPrompt") val numberOfDaysAfterInstallToPrompt: Int? = null,
    @Json(name = "numberOfDaysAfterNotSureToPrompt") val numberOfDaysAfterNotSureToPrompt: Int? = null,

    @Json(name = "relatedApps") val relatedApps: List<RelatedApp>? = null,
) {
    // Parsed with its own generated adapter as each element of relatedApps. A field that is absent
    // or null in an entry stays null.
    @JsonClass(generateAdapter = true)
    data class RelatedApp(
        @Json(name = "name") val name: String? = null,
        @Json(name = "packageName") val packageName: String? = null,
        @Json(name = "bundleIdentifier") val bundleIdentifier: String? = null,
        @Json(name = "icon") val icon: String? = null,
    )
}

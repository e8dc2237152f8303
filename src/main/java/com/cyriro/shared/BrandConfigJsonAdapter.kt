/*
 * Converts BrandConfig objects to and from JSON objects through Moshi, giving each property a
 * fixed key, most of them prefixed with k. Reading walks the object once and sends each key, by
 * its position in the options table, to one of four shared value adapters. It also records for
 * each field whether the key appeared, and merges the values onto a default-built BrandConfig only
 * after the object closes. Writing emits the same keys in the same order. The options table, the
 * when branches, the copy arguments and the toJson sequence are tied together only by position and
 * type, so they must stay aligned.
 */
package com.cyriro.shared

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types

/**
 * The Moshi instance is used only during construction to obtain the four value adapters; it is not
 * stored, so the adapter's behavior is fixed once it is built.
 */
class BrandConfigJsonAdapter(moshi: Moshi) : JsonAdapter<BrandConfig>() {

    /**
     * The index in this list is what selectName returns, so entry 0 (kBundleId) lands in when
     * branch 0 and entry 28 (relatedApps) in branch 28; inserting a key in the middle shifts every
     * later branch. Matching is exact and case-sensitive, e.g. kUserVoiceForumID versus
     * kUserVoiceTopicId.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
        "kBundleId",
        "kCloudFolder",
        "kDescriptiveName",
        "kCategory",
        "kAppName",
        "kDescription",
        "kPrimaryThemeColor",
        "kMentionUsMessage",
        "kMentionUsBonuses",
        "kFollowUsBonuses",
        "kLikeUsBonuses",
        "kRateUsBonuses",
        "kQotDLimit",
        "kIsPartnership",
        "kFreeQuestions",
        "kPPId",
        "kUserVoiceForumID",
        "kUserVoiceTopicId",
        "kDisplayReferences",
        "kAlwaysPremiumApp",
        "kFBLikeUs",
        "kFBMentionUs",
        "kTwitterFollow",
        "kHideUnlockMore",
        "kWhiteLabelApp",
        "numberOfDaysAfterExamToPrompt",
        "numberOfDaysAfterInstallToPrompt",
        "numberOfDaysAfterNotSureToPrompt",
        "relatedApps"
    )

    /**
     * One string adapter serves every string field; the third argument only names a field for
     * Moshi's diagnostics, so bundleId labels the first user rather than all of them.
     */
    private val nullableStringAdapter: JsonAdapter<String?> =
        moshi.adapter(String::class.java, emptySet(), "bundleId")
    /**
     * The boxed Boolean class matches the nullable Boolean fields; this adapter serves only
     * kIsPartnership and kHideUnlockMore, while other flag-like keys such as kAlwaysPremiumApp are
     * read as strings.
     */
    private val nullableBooleanAdapter: JsonAdapter<Boolean?> =
        moshi.adapter(Boolean::class.javaObjectType, emptySet(), "isPartnership")
    /**
     * Serves the three numberOfDays keys; a fractional or out-of-range number makes Moshi throw
     * instead of rounding.
     */
    private val nullableIntAdapter: JsonAdapter<Int?> =
        moshi.adapter(Int::class.javaObjectType, emptySet(), "numberOfDaysAfterExamToPrompt")
    /**
     * Built from a parameterized List of RelatedApp type so that Moshi resolves an element adapter
     * for RelatedApp and applies it to each array entry.
     */
    private val nullableListOfRelatedAppAdapter: JsonAdapter<List<BrandConfig.RelatedApp>?> =
        moshi.adapter(Types.newParameterizedType(List::class.java, BrandConfig.RelatedApp::class.java), emptySet(), "relatedApps")

    /**
     * This label is what appears when the adapter itself is printed, for example in logs or Moshi
     * error text.
     */
    override fun toString(): String {
        return "GeneratedJsonAdapter(BrandConfig)"
    }

    /**
     * Never returns null itself: a top-level JSON null makes beginObject throw, so a null result
     * can only come from a nullSafe wrapper. Keys may come in any order, and a repeated key
     * overwrites the earlier value because each branch simply reassigns.
     */
    override fun fromJson(reader: JsonReader): BrandConfig? {
        // result0 through result28 hold parsed values in options order; each one's type must match
        // the adapter used in its branch.
        var result0: String? = null
        var result1: String? = null
        var result2: String? = null
        var result3: String? = null
        var result4: String? = null
        var result5: String? = null
        var result6: String? = null
        var result7: String? = null
        var result8: String? = null
        var result9: String? = null
        var result10: String? = null
        var result11: String? = null
        var result12: String? = null
        var result13: Boolean? = null
        var result14: String? = null
        var result15: String? = null
        var result16: String? = null
        var result17: String? = null
        var result18: String? = null
        var result19: String? = null
        var result20: String? = null
        var result21: String? = null
        var result22: String? = null
        var result23: Boolean? = null
        var result24: String? = null
        var result25: Int? = null
        var result26: Int? = null
        var result27: Int? = null
        var result28: List<BrandConfig.RelatedApp>? = null
        // Each Set flag distinguishes an absent key from one present with JSON null: both leave
        // the result null, but only the flag decides whether the default survives.
        var bundleIdSet: Boolean = false
        var cloudFolderSet: Boolean = false
        var descriptiveNameSet: Boolean = false
        var categorySet: Boolean = false
        var appNameSet: Boolean = false
        var descriptionSet: Boolean = false
        var primaryThemeColorSet: Boolean = false
        var mentionUsMessageSet: Boolean = false
        var mentionUsBonusesSet: Boolean = false
        var followUsBonusesSet: Boolean = false
        var likeUsBonusesSet: Boolean = false
        var rateUsBonusesSet: Boolean = false
        var qotdLimitSet: Boolean = false
        var isPartnershipSet: Boolean = false
        var freeQuestionsSet: Boolean = false
        var ppIdSet: Boolean = false
        var userVoiceForumIdSet: Boolean = false
        var userVoiceTopicIdSet: Boolean = false
        var displayReferencesSet: Boolean = false
        var alwaysPremiumAppSet: Boolean = false
        var fbLikeUsSet: Boolean = false
        var fbMentionUsSet: Boolean = false
        var twitterFollowSet: Boolean = false
        var hideUnlockMoreSet: Boolean = false
        var whiteLabelAppSet: Boolean = false
        var numberOfDaysAfterExamToPromptSet: Boolean = false
        var numberOfDaysAfterInstallToPromptSet: Boolean = false
        var numberOfDaysAfterNotSureToPromptSet: Boolean = false
        var relatedAppsSet: Boolean = false
        // Anything other than a JSON object here makes the reader throw, so arrays or bare strings
        // are rejected before any field is read.
        reader.beginObject()
        loop@ while (reader.hasNext()) {
            // Example: for an object with kAppName set to Quiz and an extra key set to 1, kAppName
            // matches index 4, so result4 becomes Quiz and appNameSet becomes true, while extra
            // yields -1 and is discarded.
            when (reader.selectName(options)) {
                0 -> {
                    result0 = nullableStringAdapter.fromJson(reader)
                    bundleIdSet = true
                }
                1 -> {
                    result1 = nullableStringAdapter.fromJson(reader)
                    cloudFolderSet = true
                }
                2 -> {
                    result2 = nullableStringAdapter.fromJson(reader)
                    descriptiveNameSet = true
                }
                3 -> {
                    result3 = nullableStringAdapter.fromJson(reader)
                    categorySet = true
                }
                4 -> {
                    result4 = nullableStringAdapter.fromJson(reader)
                    appNameSet = true
                }
                5 -> {
                    result5 = nullableStringAdapter.fromJson(reader)
                    descriptionSet = true
                }
                6 -> {
                    result6 = nullableStringAdapter.fromJson(reader)
                    primaryThemeColorSet = true
                }
                7 -> {
                    result7 = nullableStringAdapter.fromJson(reader)
                    mentionUsMessageSet = true
                }
                8 -> {
                    result8 = nullableStringAdapter.fromJson(reader)
                    mentionUsBonusesSet = true
                }
                9 -> {
                    result9 = nullableStringAdapter.fromJson(reader)
                    followUsBonusesSet = true
                }
                10 -> {
                    result10 = nullableStringAdapter.fromJson(reader)
                    likeUsBonusesSet = true
                }
                11 -> {
                    result11 = nullableStringAdapter.fromJson(reader)
                    rateUsBonusesSet = true
                }
                12 -> {
                    result12 = nullableStringAdapter.fromJson(reader)
                    qotdLimitSet = true
                }
                13 -> {
                    // Index 13 uses the Boolean adapter, so a quoted string here fails instead of
                    // being converted; neighbouring keys such as kFreeQuestions accept only
                    // strings.
                    result13 = nullableBooleanAdapter.fromJson(reader)
                    isPartnershipSet = true
                }
                14 -> {
                    result14 = nullableStringAdapter.fromJson(reader)
                    freeQuestionsSet = true
                }
                15 -> {
                    result15 = nullableStringAdapter.fromJson(reader)
                    ppIdSet = true
                }
                16 -> {
                    result16 = nullableStringAdapter.fromJson(reader)
                    userVoiceForumIdSet = true
                }
                17 -> {
                    result17 = nullableStringAdapter.fromJson(reader)
                    userVoiceTopicIdSet = true
                }
                18 -> {
                    result18 = nullableStringAdapter.fromJson(reader)
                    displayReferencesSet = true
                }
                19 -> {
                    result19 = nullableStringAdapter.fromJson(reader)
                    alwaysPremiumAppSet = true
                }
                20 -> {
                    result20 = nullableStringAdapter.fromJson(reader)
                    fbLikeUsSet = true
                }
                21 -> {
                    result21 = nullableStringAdapter.fromJson(reader)
                    fbMentionUsSet = true
                }
                22 -> {
                    result22 = nullableStringAdapter.fromJson(reader)
                    twitterFollowSet = true
                }
                23 -> {
                    result23 = nullableBooleanAdapter.fromJson(reader)
                    hideUnlockMoreSet = true
                }
                24 -> {
                    result24 = nullableStringAdapter.fromJson(reader)
                    whiteLabelAppSet = true
                }
                25 -> {
                    result25 = nullableIntAdapter.fromJson(reader)
                    numberOfDaysAfterExamToPromptSet = true
                }
                26 -> {
                    result26 = nullableIntAdapter.fromJson(reader)
                    numberOfDaysAfterInstallToPromptSet = true
                }
                27 -> {
                    result27 = nullableIntAdapter.fromJson(reader)
                    numberOfDaysAfterNotSureToPromptSet = true
                }
                28 -> {
                    result28 = nullableListOfRelatedAppAdapter.fromJson(reader)
                    relatedAppsSet = true
                }
                -1 -> {
                    // Both the name and the value of an unknown key must be consumed; otherwise
                    // the next hasNext and selectName calls would land on the leftover value.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        // Closes the object so the reader is positioned after it for any enclosing adapter.
        reader.endObject()
        // Fields missing from the JSON keep the defaults of an empty BrandConfig.
        val temp: BrandConfig = BrandConfig()
        // The arguments are positional, so their order must match BrandConfig's copy parameters
        // exactly; most fields share the String? type, so swapping two would compile and silently
        // exchange their values. Continuing the example above, the result equals BrandConfig()
        // except that appName is Quiz.
        return temp.copy(
            if (bundleIdSet) result0 else temp.bundleId,
            if (cloudFolderSet) result1 else temp.cloudFolder,
            if (descriptiveNameSet) result2 else temp.descriptiveName,
            if (categorySet) result3 else temp.category,
            if (appNameSet) result4 else temp.appName,
            if (descriptionSet) result5 else temp.description,
            if (primaryThemeColorSet) result6 else temp.primaryThemeColor,
            if (mentionUsMessageSet) result7 else temp.mentionUsMessage,
            if (mentionUsBonusesSet) result8 else temp.mentionUsBonuses,
            if (followUsBonusesSet) result9 else temp.followUsBonuses,
            if (likeUsBonusesSet) result10 else temp.likeUsBonuses,
            if (rateUsBonusesSet) result11 else temp.rateUsBonuses,
            if (qotdLimitSet) result12 else temp.qotdLimit,
            if (isPartnershipSet) result13 else temp.isPartnership,
            if (freeQuestionsSet) result14 else temp.freeQuestions,
            if (ppIdSet) result15 else temp.ppId,
            if (userVoiceForumIdSet) result16 else temp.userVoiceForumId,
            if (userVoiceTopicIdSet) result17 else temp.userVoiceTopicId,
            if (displayReferencesSet) result18 else temp.displayReferences,
            if (alwaysPremiumAppSet) result19 else temp.alwaysPremiumApp,
            if (fbLikeUsSet) result20 else temp.fbLikeUs,
            if (fbMentionUsSet) result21 else temp.fbMentionUs,
            if (twitterFollowSet) result22 else temp.twitterFollow,
            if (hideUnlockMoreSet) result23 else temp.hideUnlockMore,
            if (whiteLabelAppSet) result24 else temp.whiteLabelApp,
            if (numberOfDaysAfterExamToPromptSet) result25 else temp.numberOfDaysAfterExamToPrompt,
            if (numberOfDaysAfterInstallToPromptSet) result26 else temp.numberOfDaysAfterInstallToPrompt,
            if (numberOfDaysAfterNotSureToPromptSet) result27 else temp.numberOfDaysAfterNotSureToPrompt,
            if (relatedAppsSet) result28 else temp.relatedApps
        )
    }

    /**
     * Writes all 29 keys in the same order as the options table, so output read back by fromJson
     * marks every field as set and no default is used.
     */
    override fun toJson(writer: JsonWriter, value: BrandConfig?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        // run makes the writer the receiver, so this inside the block is the JsonWriter passed to
        // each value adapter.
        writer.run {
            beginObject()
            name("kBundleId")
            // Null properties still get a name; whether the key appears with null or is dropped
            // depends on the writer's serializeNulls setting.
            nullableStringAdapter.toJson(this, value.bundleId)
            name("kCloudFolder")
            nullableStringAdapter.toJson(this, value.cloudFolder)
            name("kDescriptiveName")
            nullableStringAdapter.toJson(this, value.descriptiveName)
            name("kCategory")
            nullableStringAdapter.toJson(this, value.category)
            name("kAppName")
            nullableStringAdapter.toJson(this, value.appName)
            name("kDescription")
            nullableStringAdapter.toJson(this, value.description)
            name("kPrimaryThemeColor")
            nullableStringAdapter.toJson(this, value.primaryThemeColor)
            name("kMentionUsMessage")
            nullableStringAdapter.toJson(this, value.mentionUsMessage)
            name("kMentionUsBonuses")
            nullableStringAdapter.toJson(this, value.mentionUsBonuses)
            name("kFollowUsBonuses")
            nullableStringAdapter.toJson(this, value.followUsBonuses)
            name("kLikeUsBonuses")
            nullableStringAdapter.toJson(this, value.likeUsBonuses)
            name("kRateUsBonuses")
            nullableStringAdapter.toJson(this, value.rateUsBonuses)
            name("kQotDLimit")
            nullableStringAdapter.toJson(this, value.qotdLimit)
            name("kIsPartnership")
            nullableBooleanAdapter.toJson(this, value.isPartnership)
            name("kFreeQuestions")
            nullableStringAdapter.toJson(this, value.freeQuestions)
            name("kPPId")
            nullableStringAdapter.toJson(this, value.ppId)
            name("kUserVoiceForumID")
            nullableStringAdapter.toJson(this, value.userVoiceForumId)
            name("kUserVoiceTopicId")
            nullableStringAdapter.toJson(this, value.userVoiceTopicId)
            name("kDisplayReferences")
            nullableStringAdapter.toJson(this, value.displayReferences)
            name("kAlwaysPremiumApp")
            nullableStringAdapter.toJson(this, value.alwaysPremiumApp)
            name("kFBLikeUs")
            nullableStringAdapter.toJson(this, value.fbLikeUs)
            name("kFBMentionUs")
            nullableStringAdapter.toJson(this, value.fbMentionUs)
            name("kTwitterFollow")
            nullableStringAdapter.toJson(this, value.twitterFollow)
            name("kHideUnlockMore")
            nullableBooleanAdapter.toJson(this, value.hideUnlockMore)
            name("kWhiteLabelApp")
            nullableStringAdapter.toJson(this, value.whiteLabelApp)
            name("numberOfDaysAfterExamToPrompt")
            nullableIntAdapter.toJson(this, value.numberOfDaysAfterExamToPrompt)
            name("numberOfDaysAfterInstallToPrompt")
            nullableIntAdapter.toJson(this, value.numberOfDaysAfterInstallToPrompt)
            name("numberOfDaysAfterNotSureToPrompt")
            nullableIntAdapter.toJson(this, value.numberOfDaysAfterNotSureToPrompt)
            name("relatedApps")
            // Each RelatedApp is written by the element adapter Moshi resolved when this adapter
            // was constructed.
            nullableListOfRelatedAppAdapter.toJson(this, value.relatedApps)
            endObject()
        }
    }
}

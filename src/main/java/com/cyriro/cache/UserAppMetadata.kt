/*
 * Gives typed access to one user's per-app settings and progress record in Parse, found by the
 * userId and appId pair through queryForUserApp. Nullable setters delete the field on null.
 * Counters go through increment, which adds to the stored value on save instead of overwriting it.
 * Some reads supply defaults when a field is missing: timer shown, test mode 1, ten questions, an
 * empty knowledge-area list. None of these members saves; changes apply once the caller saves the
 * object.
 */
package com.cyriro.cache

import com.parse.ParseClassName
import com.parse.ParseObject
import com.parse.ParseQuery
import com.lanvivex.synthesize.addToList
import com.lanvivex.synthesize.getListOrEmpty
import com.lanvivex.synthesize.removeFromList
import java.util.Date

@ParseClassName("TEUserAppMetadata")
class UserAppMetadata : ParseObject() {
    /**
     * Read-only here; no member of this class writes this field.
     */
    val lastProgressResetOrUpgradeDate: Date?
        get() = getDate("lastProgressResetOrUpgradeDate")

    /**
     * The purchase dates are separate fields from the didPurchase flags further down; setting one
     * does not change the other.
     */
    var premiumPurchaseDate: Date?
        get() = getDate("premiumPurchaseDate")
        set(premiumPurchaseDate) {
            if (premiumPurchaseDate == null) remove("premiumPurchaseDate") else put("premiumPurchaseDate", premiumPurchaseDate)
        }

    var studyNotificationTime: Long
        get() = getLong("studyNotificationTime")
        set(value) {
            put("studyNotificationTime", value)
        }

    var currentContentVersion: String?
        get() = getString("currentContentVersion")
        set(value) {
            if (value == null) remove("currentContentVersion") else put("currentContentVersion", value)
        }

    var bridgePurchaseDate: Date?
        get() = getDate("bridgePurchaseDate")
        set(bridgePurchaseDate) {
            if (bridgePurchaseDate == null) remove("bridgePurchaseDate") else put("bridgePurchaseDate", bridgePurchaseDate)
        }

    var classicPurchaseDate: Date?
        get() = getDate("classicPurchaseDate")
        set(classicPurchaseDate) {
            if (classicPurchaseDate == null) remove("classicPurchaseDate") else put("classicPurchaseDate", classicPurchaseDate)
        }

    var licenseExpirationDate: Date?
        get() = getDate("licenseExpirationDate")
        set(licenseExpirationDate) {
            if (licenseExpirationDate == null) remove("licenseExpirationDate") else put("licenseExpirationDate", licenseExpirationDate)
        }

    /**
     * The setter overwrites the count; incrementCorrectQotDAnswers adds one on save instead.
     */
    var correctQotDAnswers: Int
        get() = getInt("correctQotDAnswers")
        set(value) {
            put("correctQotDAnswers", value)
        }

    var attemptedQotDAnswers: Int
        get() = getInt("attemptedQotDAnswers")
        set(value) {
            put("attemptedQotDAnswers", value)
        }

    /**
     * No setter; the only write in this class is incrementProgressResets.
     */
    val progressResets: Int
        get() = getInt("progressResets")

    var scheduledExamDate: Date?
        get() = getDate("scheduledExamDate")
        set(value) {
            if (value == null) {
                remove("scheduledExamDate")
            } else {
                put("scheduledExamDate", value)
            }
        }

    var examBuilderShowTimer: Boolean
        get() = if (!containsKey("examBuilderShowTimer")) true else getBoolean("examBuilderShowTimer")
        set(showTimer) {
            put("examBuilderShowTimer", showTimer)
        }

    var isExamBuilderShowFlaggedQuestions: Boolean
        get() = getBoolean("examBuilderShowFlaggedQuestions")
        set(showFlaggedQuestions) {
            put("examBuilderShowFlaggedQuestions", showFlaggedQuestions)
        }

    var examBuilderTestMode: Int
        get() = getNumber("examBuilderTestMode")?.toInt() ?: 1
        set(value) {
            put("examBuilderTestMode", value)
        }

    val isComplimentaryApp: Boolean
        get() = getBoolean("complimentaryApp")

    // Questions of the Day

    var isQuestionsOfTheDay: Boolean
        get() = getBoolean("questionsOfTheDay")
        set(value) {
            put("questionsOfTheDay", value)
        }

    var qotdTime: Int?
        get() = getNumber("qotdTime")?.toInt()
        set(value) {
            if (value == null) {
                remove("qotdTime")
            } else {
                put("qotdTime", value)
            }
        }

    var qotdAnswerDate: Date?
        get() = getDate("qotdAnswerDate")
        set(value) {
            if (value == null) {
                remove("qotdAnswerDate")
            } else {
                put("qotdAnswerDate", value)
            }
        }

    /**
     * Same effect as assigning null to qotdAnswerDate.
     */
    fun clearQotdAnswerDate() {
        remove("qotdAnswerDate")
    }

    /**
     * Write-only; no getter for lastStudyDate exists in this class.
     */
    fun setLastStudyDate(lastStudyDate: Date?) {
        if (lastStudyDate == null) remove("lastStudyDate") else put("lastStudyDate", lastStudyDate)
    }

    var isDidPurchaseClassic: Boolean
        get() = getBoolean("didPurchaseClassic")
        set(didPurchaseClassic) {
            put("didPurchaseClassic", didPurchaseClassic)
        }

    var isDidPurchasePremium: Boolean
        get() = getBoolean("didPurchasePremium")
        set(didPurchasePremium) {
            put("didPurchasePremium", didPurchasePremium)
        }

    /**
     * Overwrites the stored count; incrementQuestionsSeen adds to it instead.
     */
    fun setQuestionsSeen(questionsSeen: Int) {
        put("questionsSeen", questionsSeen)
    }

    fun setBonusUnlockFacebookMentionDate(bonusUnlockFacebookMentionDate: Date?) {
        if (bonusUnlockFacebookMentionDate == null) {
            remove("bonusUnlockFacebookMentionDate")
        } else {
            put("bonusUnlockFacebookMentionDate", bonusUnlockFacebookMentionDate)
        }
    }

    fun setUserId(value: String) {
        put("userId", value)
    }

    fun setAppId(appId: String) {
        put("appId", appId)
    }

    fun setBonusUnlockFacebookLikeDate(bonusUnlockFacebookLikeDate: Date?) {
        if (bonusUnlockFacebookLikeDate == null) {
            remove("bonusUnlockFacebookLikeDate")
        } else {
            put("bonusUnlockFacebookLikeDate", bonusUnlockFacebookLikeDate)
        }
    }

    fun setBonusUnlockTwitterFollowDate(bonusUnlockTwitterFollowDate: Date?) {
        if (bonusUnlockTwitterFollowDate == null) {
            remove("bonusUnlockTwitterFollowDate")
        } else {
            put("bonusUnlockTwitterFollowDate", bonusUnlockTwitterFollowDate)
        }
    }

    fun setLaunchedAppBefore(launchedAppBefore: Boolean) {
        put("launchedAppBefore", launchedAppBefore)
    }

    fun setInitialLaunchDate(initialLaunchDate: Date) {
        put("initialLaunchDate", initialLaunchDate)
    }

    /**
     * Takes Boolean? so that null deletes the field rather than storing false.
     */
    fun setExamVersionsChecked(value: Boolean?) {
        if (value == null) {
            remove("examVersionsChecked")
        } else {
            put("examVersionsChecked", value)
        }
    }

    var studyTimePreference: String?
        get() = getString("studyTimePreference")
        set(value) {
            if (value == null) {
                remove("studyTimePreference")
            } else {
                put("studyTimePreference", value)
            }
        }

    var studyTimeFrequency: Int
        get() = getInt("studyTimeFrequency")
        set(value) {
           // Always stored, since the Int can't be null; there is no remove path for this field.
           put("studyTimeFrequency", value)
        }

    var isDidUnlockFacebookLike: Boolean
        get() = getBoolean("didUnlockFacebookLike")
        set(didUnlockFacebookLike) {
            put("didUnlockFacebookLike", didUnlockFacebookLike)
        }

    var isDidUnlockTwitterFollow: Boolean
        get() = getBoolean("didUnlockTwitterFollow")
        set(didUnlockTwitterFollow) {
            put("didUnlockTwitterFollow", didUnlockTwitterFollow)
        }

    var isDidUnlockFacebookMention: Boolean
        get() = getBoolean("didUnlockFacebookMention")
        set(didUnlockFacebookMention) {
            put("didUnlockFacebookMention", didUnlockFacebookMention)
        }

    val isDidUnlockRate: Boolean
        get() = getBoolean("didUnlockRate")

    var examBuilderNumberOfQuestions: Int
        get() = getNumber("examBuilderNumberOfQuestions")?.toInt() ?: 10
        set(value) {
            put("examBuilderNumberOfQuestions", value)
        }

    var examBuilderKnowledgeAreas: List<String>
        get() = getListOrEmpty("examBuilderKnowledgeAreas")
        set(value) {
            put("examBuilderKnowledgeAreas", value)
        }

    var isExperiencedAllClassicQuestions: Boolean
        get() = getBoolean("experiencedAllClassicQuestions")
        set(didExperienceAllClassicQuestions) {
            put("experiencedAllClassicQuestions", didExperienceAllClassicQuestions)
        }

    var isExperiencedAllFreeQuestions: Boolean
        get() = getBoolean("experiencedAllFreeQuestions")
        set(didExperienceAllFreeQuestions) {
            put("experiencedAllFreeQuestions", didExperienceAllFreeQuestions)
        }

    /**
     * Read-only property; it is written through setShouldShowFirstLaunchMessage below.
     */
    val isShouldShowFirstLaunchMessage: Boolean
        get() = getBoolean("shouldShowFirstLaunchMessage")

    fun addKnowledgeArea(knowledgeArea: String) {
        // Edits the same field that examBuilderKnowledgeAreas reads and replaces.
        addToList("examBuilderKnowledgeAreas", knowledgeArea)
    }

    fun removeKnowledgeArea(knowledgeArea: String) {
        removeFromList("examBuilderKnowledgeAreas", knowledgeArea)
    }

    fun incrementQuestionsSeen(count: Int) {
        // Adds count on save, so a stored 5 plus incrementQuestionsSeen(3) gives 8; a negative
        // count lowers it.
        increment("questionsSeen", count)
    }

    fun incrementProgressResets() {
        // increment with no amount adds 1, so one call raises progressResets by one on save.
        increment("progressResets")
    }

    fun incrementCorrectQotDAnswers() {
        increment("correctQotDAnswers")
    }

    fun incrementAttemptedQotDAnswers() {
        increment("attemptedQotDAnswers")
    }

    fun setShouldShowFirstLaunchMessage(shouldShowFirstLaunchMessage: Boolean) {
        put("shouldShowFirstLaunchMessage", shouldShowFirstLaunchMessage)
    }

    fun setFlaggedQuestions(didFlagQuestions: Boolean) {
        // Writes flaggedQuestions, a field distinct from examBuilderShowFlaggedQuestions.
        put("flaggedQuestions", didFlagQuestions)
    }

    companion object {
        /**
         * Filters on both userId and appId, the fields written by setUserId and setAppId. The
         * class name is passed as a string and must match the ParseClassName annotation.
         */
        fun queryForUserApp(userId: String, appId: String): ParseQuery<UserAppMetadata> {
            return ParseQuery.getQuery<UserAppMetadata>("TEUserAppMetadata").apply {
                whereEqualTo("userId", userId)
                whereEqualTo("appId", appId)
            }
        }
    }
}

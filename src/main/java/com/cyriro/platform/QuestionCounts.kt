package com.cyriro.platform

import com.cyriro.cache.UserAppMetadata

object QuestionCounts {

    object Counter {

        /**
         * Questions the user has earned with the brand's bonuses (liking, following, mentioning, rating),
         * to unlock again once new content is in place.
         */
        fun countEligibleForUnlocking(prefs: Preferences, metadata: UserAppMetadata): Int {
            val brand = prefs.brandConfig
            // Only unlocked bonuses count, and a missing or non-numeric bonus adds 0. E.g. like 5
            // and rate 10, both unlocked, gives 15.
            return listOf(
                    metadata.isDidUnlockFacebookLike to brand.likeUsBonuses,
                    metadata.isDidUnlockTwitterFollow to brand.followUsBonuses,
                    metadata.isDidUnlockFacebookMention to brand.mentionUsBonuses,
                    metadata.isDidUnlockRate to brand.rateUsBonuses
            ).filter { it.first }.sumBy { it.second?.toIntOrNull() ?: 0 }
        }
    }
}

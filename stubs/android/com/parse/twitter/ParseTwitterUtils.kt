// Stand-in for ParseTwitterUtils-Android (JitPack only, not served). Twitter sign-in is not rebuilt: logIn answers
// with an error and no consumer keys are set; isLinked reads the user's Twitter auth data as Parse stores it.
package com.parse.twitter

import android.content.Context
import com.parse.LogInCallback
import com.parse.ParseException
import com.parse.ParseExtended
import com.parse.ParseUser

object ParseTwitterUtils {
    private val twitter = Twitter()

    @JvmStatic
    fun getTwitter() = twitter

    @JvmStatic
    fun isLinked(user: ParseUser) = ParseExtended.getUserAuthData(user)?.containsKey("twitter") == true

    @JvmStatic
    fun logIn(context: Context, callback: LogInCallback) {
        callback.done(null, ParseException(ParseException.OTHER_CAUSE, "Twitter sign-in is not available"))
    }
}

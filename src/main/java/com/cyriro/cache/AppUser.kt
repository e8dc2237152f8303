/*
 * Maps the Parse user record's fields to typed Kotlin properties, so callers work with values
 * instead of field-name strings. Nullable setters delete the field on null and put it otherwise.
 * None of these members saves, so changes stay on the object until it is saved elsewhere. The
 * login provider is worked out on every read from the auth data and the email.
 */
package com.cyriro.cache

import com.parse.ParseClassName
import com.parse.ParseFile
import com.parse.ParseUser
import java.util.Date

@ParseClassName("_User")
class AppUser : ParseUser() {
    /**
     * Checks run in a fixed order, so a user with both Twitter and Facebook auth reports TWITTER,
     * and email counts only when neither auth entry exists; with no email either the result is
     * NONE.
     */
    val loginProvider: LoginProvider
        get() {
            val authData = com.lanvivex.synthesize.ParseHelper.getUserAuthData(this)

            val twitter = authData["twitter"]
            val facebook = authData["facebook"]
            return when {
                twitter != null -> LoginProvider.TWITTER
                facebook != null -> LoginProvider.FACEBOOK
                email != null -> LoginProvider.EMAIL
                else -> LoginProvider.NONE
            }
        }

    var displayName: String?
        get() = getString("displayName")
        set(value) {
            // Null removes the field rather than storing a null value; the nullable setters below
            // follow the same pattern.
            if (value == null) {
                remove("displayName")
            } else {
                put("displayName", value)
            }
        }

    val signedUpDate: Date?
        get() = getDate("signedUp")

    var firstName: String?
        get() = getString("firstName")
        set(value) {
            if (value == null) remove("firstName") else put("firstName", value)
        }

    var lastName: String?
        get() = getString("lastName")
        set(value) {
            if (value == null) remove("lastName") else put("lastName", value)
        }

    var avatarFile: ParseFile?
        get() = if (has("avatarImageFile")) getParseFile("avatarImageFile") else null
        set(avatarFile) {
            if (avatarFile == null) remove("avatarImageFile") else put("avatarImageFile", avatarFile)
        }

    /**
     * Null when no avatar file is set; otherwise the URL comes from the ParseFile.
     */
    val avatarUrl: String?
        get() = avatarFile?.url

    fun setCurrentApp(currentApp: String?) {
        if (currentApp == null) remove("currentApp") else put("currentApp", currentApp)
    }

    fun setSignedUp(signedUp: Date?) {
        if (signedUp == null) remove("signedUp") else put("signedUp", signedUp)
    }

    fun setVersion(version: String?) {
        if (version == null) remove("version") else put("version", version)
    }

    var facebookId: String?
        get() = getString("facebookId")
        set(facebookId) {
            if (facebookId == null) remove("facebookId") else put("facebookId", facebookId)
        }

    enum class LoginProvider(val label: String) {
        /**
         * NONE shares the label "Email" with EMAIL, so the label alone can't tell the two apart.
         */
        TWITTER("Twitter"), FACEBOOK("Facebook"), EMAIL("Email"), NONE("Email")
    }
}

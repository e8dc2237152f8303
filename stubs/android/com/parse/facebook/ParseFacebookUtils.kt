// Stand-in for ParseFacebookUtils-Android (the Parse SDK's facebook module, JitPack only, not served). Facebook
// sign-in is not rebuilt: logging in answers with an error; activity results have nothing to finish.
package com.parse.facebook

import android.app.Activity
import android.content.Intent
import com.parse.LogInCallback
import com.parse.ParseException

object ParseFacebookUtils {

    @JvmStatic
    fun logInWithReadPermissionsInBackground(activity: Activity, permissions: Collection<String>, callback: LogInCallback) {
        callback.done(null, ParseException(ParseException.OTHER_CAUSE, "Facebook sign-in is not available"))
    }

    @JvmStatic
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean = false
}

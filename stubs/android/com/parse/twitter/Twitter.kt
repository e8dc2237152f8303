// Stand-in for ParseTwitterUtils-Android (not served): the app's Twitter consumer credentials, none here.
package com.parse.twitter

class Twitter internal constructor() {
    /**
     * Fixed in this stub; the real class also has setters for these.
     */
    val consumerKey = ""
    val consumerSecret = ""
}

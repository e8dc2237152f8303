/*
 * Looks up a Twitter user with app-only authentication. Each lookup first posts the stored Basic
 * credentials for a client_credentials token, then fetches the user with that token as a bearer
 * header. The Retrofit service is built lazily on first use.
 */
package com.cyriro.api.twitter

import com.cyriro.shared.MoshiProvider
import io.reactivex.Single
import okhttp3.Credentials
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.moshi.MoshiConverterFactory

/**
 * Twitter REST API with the app's own (app-only) authentication.
 */
object TwitterClient {
    private val twitterService: TwitterService by lazy {
        val retrofit = Retrofit.Builder().apply {
            baseUrl("https://api.twitter.com/")
            addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            addConverterFactory(MoshiConverterFactory.create(MoshiProvider.get()))
        }.build()
        retrofit.create(TwitterService::class.java)
    }
    /**
     * Holds the Basic header that setCredentials builds; lookupUser sends whatever is here, so
     * setCredentials must be called first.
     */
    private var credentials: String = ""

    fun setCredentials(consumerKey: String, consumerSecret: String) {
        credentials = Credentials.basic(consumerKey, consumerSecret)
    }

    fun lookupUser(screenName: String): Single<TwitterUser> {
        // A new token is requested on every lookup; none is cached.
        return twitterService.getToken(credentials, "client_credentials")
                .flatMap { twitterService.getUser("Bearer ${it.accessToken}", screenName) }
    }
}

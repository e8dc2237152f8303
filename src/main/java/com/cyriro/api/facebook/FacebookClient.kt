/*
 * Wraps a Retrofit Graph API service and returns each call as an RxJava Single decoded by Moshi.
 * The stored access token is passed to every request, so setAccessToken should be called before
 * fetching.
 */
package com.cyriro.api.facebook

import com.cyriro.shared.MoshiProvider
import io.reactivex.Single
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory

object FacebookClient {
    /**
     * Built once on the first fetch call, since Kotlin's lazy initializer runs only once.
     */
    private val facebookService: FacebookService by lazy {
        val retrofit = Retrofit.Builder().apply {
            baseUrl("https://graph.facebook.com/v2.12/")
            addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            addConverterFactory(MoshiConverterFactory.create(MoshiProvider.get()))
        }.build()
        retrofit.create(FacebookService::class.java)
    }
    /**
     * Read when each fetch method is called, so a new token affects only Singles created
     * afterwards.
     */
    private var accessToken: String = ""

    fun setAccessToken(accessToken: String) {
        this.accessToken = accessToken
    }

    fun fetchPicture(): Single<PictureResponse> {
        return facebookService.getPicture(accessToken)
    }

    fun fetchMe(): Single<MeResponse> {
        return facebookService.getMe(accessToken)
    }

    fun fetchUser(userId: String): Single<UserResponse> {
        return facebookService.getUser(userId, accessToken)
    }
}

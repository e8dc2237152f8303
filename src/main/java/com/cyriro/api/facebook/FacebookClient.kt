package com.cyriro.api.facebook

import com.cyriro.shared.MoshiProvider
import g.c.q
import n.x.a.h_2
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory

object FacebookClient {
    private val facebookService: FacebookService by lazy {
        val retrofit = Retrofit.Builder().apply {
            baseUrl("https://graph.facebook.com/v2.12/")
            addCallAdapterFactory(h_2.a())
            addConverterFactory(MoshiConverterFactory.create(MoshiProvider.get()))
        }.build()
        retrofit.create(FacebookService::class.java)
    }
    private var accessToken: String = ""

    fun setAccessToken(accessToken: String) {
        this.accessToken = accessToken
    }

    fun fetchPicture(): q<PictureResponse> {
        return facebookService.getPicture(accessToken)
    }

    fun fetchMe(): q<MeResponse> {
        return facebookService.getMe(accessToken)
    }

    fun fetchUser(userId: String): q<UserResponse> {
        return facebookService.getUser(userId, accessToken)
    }
}

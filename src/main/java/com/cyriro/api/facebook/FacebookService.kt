/*
 * Retrofit Graph API calls for the user's large picture, the user's own profile, and chosen fields
 * of a user by id, each authorized by an access_token query parameter.
 */
package com.cyriro.api.facebook

import io.reactivex.Single
import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query

interface FacebookService {
    @GET("me/picture?redirect=false&type=large")
    fun getPicture(@Query("access_token") accessToken: String): Single<PictureResponse>

    @GET("me")
    fun getMe(@Query("access_token") accessToken: String): Single<MeResponse>

    @GET("{userId}?fields=email,name,first_name,last_name")
    fun getUser(@Path("userId") userId: String, @Query("access_token") accessToken: String): Single<UserResponse>
}

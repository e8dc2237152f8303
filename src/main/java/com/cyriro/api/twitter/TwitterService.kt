/*
 * Retrofit calls for the OAuth2 token exchange, posted form-encoded with a Basic Authorization
 * header, and for looking up a user by screen name with the bearer header.
 */
package com.cyriro.api.twitter

import io.reactivex.Single
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Query

interface TwitterService {
    @FormUrlEncoded
    @POST("oauth2/token")
    fun getToken(@Header("Authorization") credentials: String, @Field("grant_type") grantType: String): Single<TokenResponse>

    @GET("1.1/users/show.json")
    fun getUser(@Header("Authorization") authorization: String, @Query("screen_name") screenName: String): Single<TwitterUser>
}

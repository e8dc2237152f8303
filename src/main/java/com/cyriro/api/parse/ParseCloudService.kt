/*
 * Declares four Parse cloud functions as Retrofit POST calls. Each takes the session token as a
 * header and a Moshi-serialized request body, and returns the raw body. RecordQotdAnswerResponse
 * and RecordQuizAnswersResponse parse such bodies with fromJson. The application id header is
 * added by the client that App builds.
 */
package com.cyriro.api.parse

import io.reactivex.Single
import okhttp3.ResponseBody
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.POST

/**
 * Parse Server cloud functions called over REST with the user's session token.
 * Each answer is `{"result": ...}`.
 */
interface ParseCloudService {
    @POST("functions/fetchQotd")
    fun fetchQotd(@Header("X-Parse-Session-Token") sessionToken: String, @Body request: FetchQotdRequest): Single<ResponseBody>

    @POST("functions/recordQotdAnswer")
    fun postRecordQotdAnswer(@Header("X-Parse-Session-Token") sessionToken: String, @Body request: RecordQotdAnswerRequest): Single<ResponseBody>

    @POST("functions/recordQuizAnswers")
    fun postRecordQuizAnswers(@Header("X-Parse-Session-Token") sessionToken: String, @Body request: RecordQuizAnswersRequest): Single<ResponseBody>

    @POST("functions/migratePurchase")
    fun migratePurchase(@Header("X-Parse-Session-Token") sessionToken: String, @Body request: MigratePurchaseRequest): Single<ResponseBody>
}

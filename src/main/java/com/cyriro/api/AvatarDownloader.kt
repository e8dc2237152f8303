/*
 * Fetches a URL with its own OkHttp client and emits the body's bytes as a Single. A non-success
 * status fails the Single with an IOException naming the URL and the code.
 */
package com.cyriro.api

import com.cyriro.http.BodyBytesMapper
import io.reactivex.Single
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.IOException

/**
 * Downloads a profile picture.
 */
class AvatarDownloader(builder: OkHttpClient.Builder) {
    private val client = builder.build()

    fun download(url: String): Single<ByteArray> {
        return Single.fromCallable {
            val response = client.newCall(Request.Builder().url(url).build()).execute()
            if (!response.isSuccessful) {
                // Closed before throwing so the connection is released.
                response.close()
                throw IOException("Download of $url failed: ${response.code()}")
            }
            response.body()!!
        }.flatMap(BodyBytesMapper)
    }
}

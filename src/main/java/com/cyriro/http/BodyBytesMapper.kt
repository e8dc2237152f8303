/*
 * Reads an OkHttp response body fully into memory, closes it and emits the bytes. An IOException
 * from the read propagates out of apply.
 */
package com.cyriro.http

import io.reactivex.Single
import io.reactivex.functions.Function
import okhttp3.ResponseBody
import java.io.IOException

internal object BodyBytesMapper : Function<ResponseBody, Single<ByteArray>> {
    @Throws(IOException::class)
    override fun apply(body: ResponseBody): Single<ByteArray> {
        val bytes = body.bytes()
        body.close()
        return Single.just(bytes)
    }
}

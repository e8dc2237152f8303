package com.cyriro.http

import g.c.q
import g.c.x.i_2
import k.g0
import java.io.IOException

internal object BodyBytesMapper : i_2<g0, q<ByteArray>> {
    @Throws(IOException::class)
    override fun a(body: g0): q<ByteArray> {
        val file = body.f()
        body.close()
        return q.a(file)
    }
}

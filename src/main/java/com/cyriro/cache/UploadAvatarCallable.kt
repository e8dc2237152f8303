package com.cyriro.cache

import com.parse.ParseException
import com.parse.ParseFile
import g.c.b
import g.c.e_2
import java.io.File
import java.util.concurrent.Callable

internal class UploadAvatarCallable(private val image: File, private val user: User) : Callable<e_2> {
    @Throws(ParseException::class)
    override fun call(): b {
        val avatarFile = ParseFile(image)
        this.user.avatarFile = avatarFile
        this.user.save()
        return b.c()
    }
}

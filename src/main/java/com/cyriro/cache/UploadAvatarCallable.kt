/*
 * Wraps the image in a ParseFile, sets it as the user's avatar and saves synchronously. A failed
 * save throws ParseException, which Completable.defer delivers as an error.
 */
package com.cyriro.cache

import com.parse.ParseException
import com.parse.ParseFile
import io.reactivex.Completable
import io.reactivex.CompletableSource
import java.io.File
import java.util.concurrent.Callable

internal class UploadAvatarCallable(private val image: File, private val user: AppUser) : Callable<CompletableSource> {
    @Throws(ParseException::class)
    override fun call(): Completable {
        val avatarFile = ParseFile(image)
        this.user.avatarFile = avatarFile
        this.user.save()
        return Completable.complete()
    }
}

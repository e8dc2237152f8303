package com.cyriro.platform

import android.content.Context
import java.io.File

/**
 * Question images live in the app's files folder, under images/<content version>/.
 */
object ImageFolders {

    fun imagesDirectory(context: Context): File {
        // mkdirs() creates the folder if it is absent. Its result is ignored, so an existing
        // folder is fine.
        return File(context.filesDir, "images").apply { mkdirs() }
    }
}

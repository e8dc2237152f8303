/*
 * Recursively copies an asset folder into a directory, through the single shared instance.
 */
package com.cyriro.platform

import android.content.res.AssetManager
import java.io.File

/**
 * Copies a folder of the app's assets, with its sub-folders, to a folder on disk.
 */
class AssetCopier private constructor() {

    fun copy(assets: AssetManager, assetPath: String, destinationPath: String) {
        File(destinationPath).mkdirs()
        assets.list(assetPath).orEmpty().forEach { name ->
            val child = "$assetPath/$name"
            val destination = File(destinationPath, name)
            // An asset with children is treated as a folder and copied recursively; anything else
            // is copied as a file, overwriting what is there.
            if (assets.list(child).orEmpty().isNotEmpty()) {
                copy(assets, child, destination.path)
            } else {
                assets.open(child).use { input -> destination.outputStream().use { input.copyTo(it) } }
            }
        }
    }

    companion object {
        val instance = AssetCopier()
    }
}

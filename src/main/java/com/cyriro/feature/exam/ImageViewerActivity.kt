/*
 * Displays one stored image full screen. createIntent puts a path into the intent, and setupView
 * resolves that path against the app's internal files directory and hands the file to Glide for
 * the photo view.
 */
package com.cyriro.feature.exam

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.bumptech.glide.Glide
import com.cyriro.base.BaseActivity
import com.cyriro.clepbiology.R
import kotlinx.android.synthetic.main.activity_image_viewer.*
import timber.log.Timber
import java.io.File

class ImageViewerActivity : BaseActivity() {
    override fun createView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View = inflater.inflate(R.layout.activity_image_viewer, container, false)

    override fun setupView(view: View, savedInstanceState: Bundle?) {
        toolbar.setNavigationIcon(R.drawable.ic_close_black_24dp)
        toolbar.setNavigationOnClickListener { onBackPressed() }
        val imagePath = intent.getStringExtra("image_path")
        Timber.d("Showing fullscreen image with path: %s", imagePath)
        // The path is joined under filesDir, so it is read as relative to the app's internal files
        // directory.
        val bitmapFile = File(filesDir, imagePath)
        // Glide loads the file asynchronously and fills photoView when the bitmap is ready.
        Glide.with(this).load(bitmapFile).into(photoView)
    }

    companion object Launcher {
        fun createIntent(context: Context, imagePath: String): Intent {
            // The path string is the only data passed, under the "image_path" key that setupView
            // reads.
            return Intent(context, ImageViewerActivity::class.java)
                    .apply { putExtra("image_path", imagePath) }
        }
    }
}

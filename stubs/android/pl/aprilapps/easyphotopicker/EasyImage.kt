// Stand-in for EasyImage (com.github.jkwiecien:EasyImage, JitPack only, not served): starts the system's image
// picker or camera and hands the picked or taken image, as a file in the app's cache, to a DefaultCallback.
package pl.aprilapps.easyphotopicker

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.provider.MediaStore
import android.webkit.MimeTypeMap
import androidx.core.content.FileProvider
import java.io.File

object EasyImage {

    /**
     * Only two sources exist in this stub; EasyImage's ImageSource also has DOCUMENTS and
     * CAMERA_VIDEO.
     */
    enum class ImageSource { GALLERY, CAMERA_IMAGE }

    private const val REQ_PICK_PICTURE_FROM_GALLERY = 0x2000 or (1 shl 11)
    private const val REQ_TAKE_PICTURE = 0x2000 or (1 shl 12)
    private const val PREFS = "pl.aprilapps.easyphotopicker"
    private const val KEY_TYPE = "type"
    private const val KEY_PHOTO_PATH = "last_photo"

    private fun galleryIntent() = Intent(Intent.ACTION_PICK).setType("image/*")

    private fun prefs(context: Context) = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private fun imagesDir(context: Context) = File(context.cacheDir, "EasyImage").apply { mkdirs() }

    fun canDeviceHandleGallery(context: Context): Boolean {
        return galleryIntent().resolveActivity(context.packageManager) != null
    }

    fun openGallery(activity: Activity, type: Int) {
        prefs(activity).edit().putInt(KEY_TYPE, type).apply()
        activity.startActivityForResult(galleryIntent(), REQ_PICK_PICTURE_FROM_GALLERY)
    }

    fun openCameraForImage(activity: Activity, type: Int) {
        val photo = File(imagesDir(activity), "photo_${System.currentTimeMillis()}.jpg")
        prefs(activity).edit().putInt(KEY_TYPE, type).putString(KEY_PHOTO_PATH, photo.absolutePath).apply()
        // The camera app writes the photo through the FileProvider the app's manifest declares
        val uri = FileProvider.getUriForFile(activity, activity.packageName + ".easyphotopicker.fileprovider", photo)
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                .putExtra(MediaStore.EXTRA_OUTPUT, uri)
                .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        activity.startActivityForResult(intent, REQ_TAKE_PICTURE)
    }

    /**
     * The photo file made for the last camera shot, when there is one on disk.
     */
    fun lastlyTakenButCanceledPhoto(context: Context): File? {
        val path = prefs(context).getString(KEY_PHOTO_PATH, null) ?: return null
        return File(path).takeIf { it.exists() }
    }

    fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?, activity: Activity, callbacks: DefaultCallback) {
        val source = when (requestCode) {
            REQ_PICK_PICTURE_FROM_GALLERY -> ImageSource.GALLERY
            REQ_TAKE_PICTURE -> ImageSource.CAMERA_IMAGE
            else -> return
        }
        val type = prefs(activity).getInt(KEY_TYPE, 0)
        if (resultCode != Activity.RESULT_OK) {
            callbacks.onCanceled(source, type)
            return
        }
        try {
            val file = if (source == ImageSource.GALLERY) {
                copyToCache(activity, data?.data ?: throw IllegalStateException("The gallery returned no image"))
            } else {
                lastlyTakenButCanceledPhoto(activity)?.takeIf { it.length() > 0 }
                        ?: throw IllegalStateException("The camera saved no photo")
            }
            prefs(activity).edit().remove(KEY_PHOTO_PATH).apply()
            // The list always holds exactly one file here, whereas EasyImage can hand over several
            // when multiple picks from the gallery are enabled in its configuration.
            callbacks.onImagesPicked(mutableListOf(file), source, type)
        } catch (e: Exception) {
            callbacks.onImagePickerError(e, source, type)
        }
    }

    private fun copyToCache(context: Context, uri: android.net.Uri): File {
        val resolver = context.contentResolver
        val extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(resolver.getType(uri)) ?: "jpg"
        val file = File(imagesDir(context), "picked_${System.currentTimeMillis()}.$extension")
        val input = resolver.openInputStream(uri) ?: throw IllegalStateException("Unable to read $uri")
        input.use { stream -> file.outputStream().use { stream.copyTo(it) } }
        return file
    }
}

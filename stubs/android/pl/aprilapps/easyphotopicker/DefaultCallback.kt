// Stand-in for EasyImage's DefaultCallback (com.github.jkwiecien:EasyImage, JitPack only, not served): what
// EasyImage.handleActivityResult hands the picked or taken images (or the error, or the cancel) to.
package pl.aprilapps.easyphotopicker

import java.io.File

abstract class DefaultCallback {

    abstract fun onImagesPicked(imageFiles: MutableList<File>, source: EasyImage.ImageSource, type: Int)

    open fun onImagePickerError(e: Exception?, source: EasyImage.ImageSource?, type: Int) {}

    open fun onCanceled(source: EasyImage.ImageSource, type: Int) {}
}

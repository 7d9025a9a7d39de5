/*
 * Stand-in for the SimpleCropView library's CropImageView (served by no registry reached here):
 * an ImageView that loads an image through the ContentResolver and crops a centred square frame.
 */
package com.isseiaoki.simplecropview

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.AttributeSet
import android.widget.ImageView
import com.isseiaoki.simplecropview.callback.LoadCallback

class CropImageView(context: Context, attrs: AttributeSet?) : ImageView(context, attrs) {
    private var source: Bitmap? = null
    var compressFormat = Bitmap.CompressFormat.PNG
        private set

    fun setCompressFormat(format: Bitmap.CompressFormat) {
        compressFormat = format
    }

    /** The part of the loaded image inside the crop frame. */
    val croppedBitmap: Bitmap
        get() {
            val bitmap = source!!
            // This is always the centred square of the whole image, whereas the library crops the
            // frame the user set.
            val side = minOf(bitmap.width, bitmap.height)
            return Bitmap.createBitmap(bitmap, (bitmap.width - side) / 2, (bitmap.height - side) / 2, side, side)
        }

    fun load(uri: Uri?) = LoadRequest(uri)

    inner class LoadRequest(private val uri: Uri?) {
        // This decodes on the calling thread and calls back before returning, whereas the library
        // loads the image in the background.
        fun execute(callback: LoadCallback) {
            val bitmap = try {
                uri?.let { context.contentResolver.openInputStream(it)?.use(BitmapFactory::decodeStream) }
            } catch (e: Exception) {
                return callback.onError(e)
            }
            if (bitmap == null) return callback.onError(IllegalArgumentException("No image at $uri"))
            source = bitmap
            setImageBitmap(bitmap)
            callback.onSuccess()
        }
    }
}

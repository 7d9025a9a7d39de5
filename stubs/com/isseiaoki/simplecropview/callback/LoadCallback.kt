/* Stand-in for SimpleCropView's load callback (see ../CropImageView.kt). */
package com.isseiaoki.simplecropview.callback

interface LoadCallback {
    fun onSuccess()
    fun onError(e: Throwable)
}

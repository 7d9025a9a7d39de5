/*
 * Loader that produces the asset previews for one assets folder, built from the file names that
 * AssetManager lists.
 */
package com.mibedor.wallpapers.util

import android.content.Context
import android.content.res.AssetManager
import androidx.loader.content.AsyncTaskLoader

/** An image in assets: fileName such as "a.jpg", filePath such as "fullsize/a.jpg". */
data class AssetPreview(val fileName: String, val filePath: String)

/** Lists the files of assets/[folder] off the main thread. */
class LoadImagesTask(context: Context, private val assets: AssetManager, private val folder: String)
    : AsyncTaskLoader<List<AssetPreview>>(context) {

    /**
     * A null listing becomes an empty list. Only direct entries are listed, and each path is
     * joined as folder/name.
     */
    override fun loadInBackground(): List<AssetPreview> =
            assets.list(folder).orEmpty().map { AssetPreview(it, "$folder/$it") }
}

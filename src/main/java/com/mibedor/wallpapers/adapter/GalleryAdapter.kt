/*
 * Feeds the gallery grid from a list of asset previews. Assigning images refreshes the grid, and
 * each cell decodes its asset from the APK's assets at reduced resolution.
 */
package com.mibedor.wallpapers.adapter

import android.content.Context
import android.graphics.BitmapFactory
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.BaseAdapter
import android.widget.ImageView
import com.mibedor.wallpapers.util.AssetPreview

/** The gallery grid: one cell per asset, showing it scaled down. */
class GalleryAdapter(private val context: Context) : BaseAdapter() {
    var images: List<AssetPreview> = emptyList()
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    override fun getCount() = images.size

    override fun getItem(position: Int) = images[position]

    override fun getItemId(position: Int) = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // Recycled cells arrive as convertView and are reused as they are; only a fresh cell gets
        // the fixed 240-pixel height and the centre crop.
        val view = convertView as ImageView? ?: ImageView(context).apply {
            layoutParams = AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 240)
            scaleType = ImageView.ScaleType.CENTER_CROP
        }
        // inSampleSize 4 decodes a quarter of each side, so a 1080×1920 asset becomes 270×480 and
        // uses a sixteenth of the memory.
        val options = BitmapFactory.Options().apply { inSampleSize = 4 }
        context.assets.open(images[position].filePath).use {
            view.setImageBitmap(BitmapFactory.decodeStream(it, null, options))
        }
        return view
    }
}

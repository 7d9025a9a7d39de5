/*
 * Builds the viewer's pages from asset previews. Each page is a new ImageView holding the
 * full-resolution decode; it is added to the pager's container and removed again when the pager
 * drops it.
 */
package com.mibedor.wallpapers.adapter

import android.content.Context
import android.graphics.BitmapFactory
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.viewpager.widget.PagerAdapter
import com.mibedor.wallpapers.util.AssetPreview

/** The viewer's pager: one page per asset, showing the full image. */
class ImagesAdapter(private val context: Context) : PagerAdapter() {
    var images: List<AssetPreview> = emptyList()
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    override fun getCount() = images.size

    fun getItem(position: Int) = images[position]

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val view = ImageView(context)
        view.scaleType = ImageView.ScaleType.CENTER_CROP
        context.assets.open(images[position].filePath).use { view.setImageBitmap(BitmapFactory.decodeStream(it)) }
        container.addView(view)
        // The ImageView itself is the page key. That is why isViewFromObject compares by identity
        // and destroyItem casts the key back to a View.
        return view
    }

    override fun destroyItem(container: ViewGroup, position: Int, item: Any) = container.removeView(item as View)

    override fun isViewFromObject(view: View, item: Any) = view === item
}

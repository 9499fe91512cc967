package se.evveto.forexbank.util

import android.graphics.drawable.Drawable
import android.widget.ImageView

import com.bumptech.glide.load.resource.gif.GifDrawable
import com.bumptech.glide.request.target.DrawableImageViewTarget

/**
 * Shows a drawable like Glide's own target, but plays a GIF loopCount times instead of forever.
 */
class GifDrawableImageViewTarget(view: ImageView, private val loopCount: Int) : DrawableImageViewTarget(view) {

    override fun setResource(resource: Drawable?) {
        if (resource is GifDrawable) resource.setLoopCount(loopCount)
        super.setResource(resource)
    }
}

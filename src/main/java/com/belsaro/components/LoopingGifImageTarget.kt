/*
 * Shows a drawable in the target ImageView, and when Glide delivers a GifDrawable it sets the
 * drawable's loop count to loopCount, which init changes from looping forever to one play.
 */
package com.belsaro.components

import android.graphics.drawable.Drawable
import android.widget.ImageView
import com.bumptech.glide.load.resource.gif.GifDrawable
import com.bumptech.glide.request.target.ImageViewTarget

internal class LoopingGifImageTarget(
  view: ImageView
) : ImageViewTarget<Drawable>(view) {

  private var loopCount = GifDrawable.LOOP_FOREVER

  init {
    // Run once by default
    loopCount = 1
  }

  override fun setResource(resource: Drawable?) {

    if (resource is GifDrawable) {
      resource.setLoopCount(loopCount)
    }

    view.setImageDrawable(resource)
  }
}

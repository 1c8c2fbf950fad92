/*
 * Shows an animated instruction image, loading it with Glide into a looping target as soon as the
 * view is inflated.
 */
package com.belsaro.components

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.constraintlayout.widget.ConstraintLayout
import com.belsaro.R
import com.bumptech.glide.Glide

class SwitchingDots(context: Context, attrs: AttributeSet) : ConstraintLayout(context, attrs) {
    init {
        inflate(context, R.layout.arg_switching_dots, this)
        refreshDots()
    }

    /**
     * Public so callers can reload the image after construction; each call starts a new Glide
     * request for imageViewBlue.
     */
    fun refreshDots() {
        val instructionImage : ImageView = findViewById(R.id.imageViewBlue)
        Glide.with(this)
                .load(R.drawable.arg_website_link)
                .into(LoopingGifImageTarget(instructionImage))
    }
}

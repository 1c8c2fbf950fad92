/*
 * Computes a content height in pixels from the display height, the theme's action bar size and the
 * screen density.
 */
package com.belsaro.helpers

import android.app.Activity
import android.content.Context
import android.util.TypedValue

internal object DisplayUtils {
    // Screen height minus a fixed margin, enlarged when the action bar is tall.
    fun getContentHeight(
        requireActivity:Activity,
        context: Context
    ): Int {
        val tv = TypedValue()
        val adjust = if (requireActivity.theme.resolveAttribute(android.R.attr.actionBarSize, tv, true))
            TypedValue.complexToDimensionPixelSize(tv.data, context.resources.displayMetrics)
        else 0
        val displayMetrics = context.resources.displayMetrics
        val bottomPadding = if (adjust > 150) 15 else 0
        // Example: height 2000 px, density 2.5 and a 168 px action bar give a margin of
        // (70+15)*2.5, truncated to 212, so the result is 1788. A 140 px bar gives a margin of
        // 175, so the result is 1825.
        return displayMetrics.heightPixels - ((70 + (bottomPadding)) * displayMetrics.density).toInt()
    }
}

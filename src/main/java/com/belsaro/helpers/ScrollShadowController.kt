/*
 * Fades a shadow line in as content scrolls: each scroll event updates a stored offset, and that
 * offset sets the line's alpha. Listeners are attached only on API 23 and above; below that, only
 * direct calls to updateScrollOffset change the shadow.
 */
package com.belsaro.helpers

import android.os.Build
import android.view.View

import androidx.recyclerview.widget.RecyclerView

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

internal class ScrollShadowController(
    scrollView: View,
    private val shadowLine: View
) {

    var scrollOffset = 0

    init {
        if (Build.VERSION.SDK_INT >= 23) {
            if (scrollView is RecyclerView) {
                scrollView.setOnScrollChangeListener { _, _, _, _, oldScrollY ->
                    // ignores scroll deltas on x axis
                    updateScrollOffset(scrollOffset + oldScrollY)
                }
            } else {
                scrollView.setOnScrollChangeListener { _, _, scrollY, _, _ ->
                    updateScrollOffset(scrollY)
                }
            }
        }
    }

    fun updateScrollOffset(offset: Int) {
        scrollOffset = offset
        // Alpha grows linearly over the first 40 pixels of offset: 20 gives 0.5, 40 or more gives
        // 1, and -20 also gives 0.5 through abs.
        shadowLine.alpha = max(min(abs(scrollOffset / 40.0), 1.0), 0.0).toFloat()
    }

}

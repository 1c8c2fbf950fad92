/*
 * Drifts a list slowly sideways while it is idle and untouched, using a view-tree draw listener
 * that scrolls by an amount based on time since the last frame. The touch overrides record whether
 * a finger is down, and detaching from the window removes the draw listener. ScrollTracker feeds
 * every other scroll back into the same fractional position so the drift continues from where the
 * list now is.
 */
package com.belsaro.components

import android.content.Context
import android.os.SystemClock
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ViewTreeObserver
import androidx.recyclerview.widget.RecyclerView

class AutoScrollingRecyclerView(context: Context, attrs: AttributeSet)
    : RecyclerView(context, attrs) {
    private var touching = false
    /**
     * Fractional drift position in pixels; scrollOffset holds the whole pixels already applied
     * with scrollBy.
     */
    private var scrollPosition = 0.0
    var lastDrawTime: Long = 0
    var listening = false
    private var scrollOffset = 0

    override fun onDetachedFromWindow() {
        stopListening()
        super.onDetachedFromWindow()
    }

    override fun onInterceptTouchEvent(e: MotionEvent?): Boolean {
        // Any event other than ACTION_UP, including a null event, counts as still touching, which
        // pauses the drift.
        touching = e == null || e.action != MotionEvent.ACTION_UP
        return super.onInterceptTouchEvent(e)
    }

    override fun onTouchEvent(e: MotionEvent?): Boolean {
        touching = e == null || e.action != MotionEvent.ACTION_UP
        return super.onTouchEvent(e)
    }

    val drawListener = ViewTreeObserver.OnDrawListener {
        if (scrollState == RecyclerView.SCROLL_STATE_IDLE && !touching) {
            val elapsedMilliseconds = SystemClock.uptimeMillis() - lastDrawTime

            // all these lines are required to drift the recycler view very minutely, pixel by pixel
            // this allows for a smooth, scrolling motion.
            scrollPosition += elapsedMilliseconds * 0.03
            // Only whole pixels are scrolled and the remainder carries over: at 0.03 px per ms a
            // 16 ms frame adds 0.48, so a 1 px step happens about every other frame.
            val currentScroll = (scrollPosition - scrollOffset).toInt()
            scrollOffset += currentScroll
            scrollBy(currentScroll, 0)
        }
        // Updated on every draw, even while paused, so resuming does not add the paused time as
        // one large jump.
        lastDrawTime = SystemClock.uptimeMillis()
    }

    fun stopListening() {
        if (listening) {
            listening = false
            viewTreeObserver.removeOnDrawListener(drawListener)
        }
    }

    // keeps the accumulated scroll position and offset in step with scrolls
    // that did not come from drawListener.
    class ScrollTracker(private val view : AutoScrollingRecyclerView) : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            view.scrollPosition += dx
            view.scrollOffset = view.scrollPosition.toInt()
        }
    }
}

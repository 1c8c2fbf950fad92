/*
 * Single-span grid layout manager that logs and swallows IndexOutOfBoundsException during child
 * layout and disables predictive item animations.
 */
package com.belsaro.helpers

import android.content.Context
import android.util.Log

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

class SafeGridLayoutManager(context: Context, orientation: Int): GridLayoutManager(context, 1, orientation, false) {
    override fun onLayoutChildren(recycler: RecyclerView.Recycler?, state: RecyclerView.State) {
        try {
            super.onLayoutChildren(recycler, state)
        } catch (e: IndexOutOfBoundsException) {
            Log.e("Belsaro","Exception caught in RecyclerView")
        }
    }

    /**
     * Returning false stops RecyclerView from running a pre-layout pass for predictive animations.
     */
    override fun supportsPredictiveItemAnimations(): Boolean {
        return false
    }
}

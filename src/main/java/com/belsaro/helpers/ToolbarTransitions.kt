/*
 * Supplies a curried callback that re-anchors the toolbar within a ConstraintLayout and animates
 * the move with a bounds transition.
 */
package com.belsaro.helpers

import android.transition.ChangeBounds
import android.transition.TransitionManager
import android.view.View
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.constraintlayout.widget.ConstraintSet.BOTTOM
import androidx.constraintlayout.widget.ConstraintSet.TOP
import com.belsaro.R

internal object ToolbarTransitions {
    // For a layout, returns a callback that pins the toolbar above (collapsed) or at the top of it, animated.
    val collapseTransition = { listView: View ->
        { _: View, isCollapse: Boolean ->
            val autoTransition = ChangeBounds()
            val set = ConstraintSet()
            // The view must be a ConstraintLayout; any other type makes this cast throw
            // ClassCastException.
            val constraint = listView as ConstraintLayout
            set.clone(listView)
            // Both vertical anchors of the toolbar are cleared so that only the one connected
            // below applies.
            set.clear(R.id.toolbarConstraintLayout, TOP)
            set.clear(R.id.toolbarConstraintLayout, BOTTOM)
            if (isCollapse) {
                // Collapsed: the toolbar's bottom is pinned to the layout's top, placing it just
                // above the layout. Expanded: its top is pinned to the layout's top.
                set.connect(R.id.toolbarConstraintLayout, BOTTOM, constraint.id, TOP, 0)
            } else {
                set.connect(R.id.toolbarConstraintLayout, TOP, constraint.id, TOP, 0)
            }
            set.applyTo(constraint)
            TransitionManager.beginDelayedTransition(listView as ViewGroup, autoTransition)
        }
    }
}

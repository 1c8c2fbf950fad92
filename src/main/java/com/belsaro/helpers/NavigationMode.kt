package com.belsaro.helpers

/**
 * Transition used when navigating to a partner screen.
 */
internal enum class NavigationMode {
    /**
     * Navigate without custom animations.
     */
    REPLACE,

    /**
     * Slide the new screen in from the right while the current one slides out to the left.
     */
    PUSH_SLIDE,

    /**
     * Slide screen from right.
     */
    PUSH_TOP,
}

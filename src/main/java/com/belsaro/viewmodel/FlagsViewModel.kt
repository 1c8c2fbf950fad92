/*
 * Holds three plain mutable flags that nothing observes; AnimationModel is another name for this
 * class.
 */
package com.belsaro.viewmodel

import androidx.lifecycle.ViewModel

internal typealias AnimationModel = FlagsViewModel

internal class FlagsViewModel : ViewModel() {

    var isRefreshing: Boolean = false
    var retryCount: Int = 0
    var isActive: Boolean = false
}

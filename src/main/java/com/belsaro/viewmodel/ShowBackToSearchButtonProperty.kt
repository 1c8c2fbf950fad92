/*
 * Wraps one config's non-null show-back-to-search-button flag as a writable property reference.
 */
package com.belsaro.viewmodel

import com.belsaro.BelsaroConfig
import kotlin.reflect.KMutableProperty0

internal class ShowBackToSearchButtonProperty(config: BelsaroConfig) : KMutableProperty0<Boolean> by config::showBackToSearchButton

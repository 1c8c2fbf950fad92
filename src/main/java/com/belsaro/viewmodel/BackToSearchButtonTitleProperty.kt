/*
 * Wraps one config's nullable back-to-search button title as a writable property reference.
 */
package com.belsaro.viewmodel

import com.belsaro.BelsaroConfig
import kotlin.reflect.KMutableProperty0

internal class BackToSearchButtonTitleProperty(config: BelsaroConfig) : KMutableProperty0<String?> by config::backToSearchButtonTitle

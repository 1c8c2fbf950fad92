/*
 * Wraps one config's non-null intro search placeholder text as a writable property reference.
 */
package com.belsaro.viewmodel

import com.belsaro.BelsaroConfig
import kotlin.reflect.KMutableProperty0

internal class IntroSearchPlaceholderProperty(config: BelsaroConfig) : KMutableProperty0<String> by config::introSearchPlaceholder

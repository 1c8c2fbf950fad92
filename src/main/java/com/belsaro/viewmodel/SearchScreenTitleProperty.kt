/*
 * Wraps one config's non-null search screen title as a writable property.
 */
package com.belsaro.viewmodel

import com.belsaro.BelsaroConfig
import kotlin.reflect.KMutableProperty0

internal class SearchScreenTitleProperty(config: BelsaroConfig) : KMutableProperty0<String> by config::searchScreenTitle

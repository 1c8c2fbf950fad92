/*
 * Wraps one config's non-null excluded link item names as a writable property.
 */
package com.belsaro.viewmodel

import com.belsaro.BelsaroConfig
import kotlin.reflect.KMutableProperty0

internal class ExcludeLinkItemsProperty(config: BelsaroConfig) : KMutableProperty0<Array<String>> by config::excludeLinkItems

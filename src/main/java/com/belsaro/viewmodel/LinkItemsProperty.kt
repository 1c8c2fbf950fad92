/*
 * Wraps one config's non-null link item names as a writable property reference.
 */
package com.belsaro.viewmodel

import com.belsaro.BelsaroConfig
import kotlin.reflect.KMutableProperty0

internal class LinkItemsProperty(config: BelsaroConfig) : KMutableProperty0<Array<String>> by config::linkItems

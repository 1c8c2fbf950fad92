/*
 * Wraps one config's nullable title for the cant-find-link item as a writable property.
 */
package com.belsaro.viewmodel

import com.belsaro.BelsaroConfig
import kotlin.reflect.KMutableProperty0

internal class CantFindLinkItemTitleProperty(config: BelsaroConfig) : KMutableProperty0<String?> by config::cantFindLinkItemTitle

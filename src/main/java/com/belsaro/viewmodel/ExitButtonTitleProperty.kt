/*
 * Wraps one config's nullable exit button title as a writable property reference.
 */
package com.belsaro.viewmodel

import com.belsaro.BelsaroConfig
import kotlin.reflect.KMutableProperty0

internal class ExitButtonTitleProperty(config: BelsaroConfig) : KMutableProperty0<String?> by config::exitButtonTitle

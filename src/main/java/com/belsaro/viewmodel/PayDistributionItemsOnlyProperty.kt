/*
 * Wraps one config's non-null pay-distribution-items-only flag as a writable property reference.
 */
package com.belsaro.viewmodel

import com.belsaro.BelsaroConfig
import kotlin.reflect.KMutableProperty0

internal class PayDistributionItemsOnlyProperty(config: BelsaroConfig) : KMutableProperty0<Boolean> by config::payDistributionItemsOnly

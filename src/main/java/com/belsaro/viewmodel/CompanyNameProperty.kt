/*
 * Wraps one config's non-null company name as a writable property reference.
 */
package com.belsaro.viewmodel

import com.belsaro.BelsaroConfig
import kotlin.reflect.KMutableProperty0

internal class CompanyNameProperty(config: BelsaroConfig) : KMutableProperty0<String> by config::companyName

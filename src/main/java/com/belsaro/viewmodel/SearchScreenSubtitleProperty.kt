package com.belsaro.viewmodel

import com.belsaro.BelsaroConfig
import kotlin.reflect.KMutableProperty0

/**
 * Bound to one config instance.
 */
internal class SearchScreenSubtitleProperty(config: BelsaroConfig) : KMutableProperty0<String> by config::searchScreenSubtitle

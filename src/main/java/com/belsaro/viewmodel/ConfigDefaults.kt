package com.belsaro.viewmodel

import com.belsaro.BelsaroConfig
import kotlin.reflect.KMutableProperty0

// Applies the remote default only while the config source leaves the value unset.
internal fun <T> BelsaroConfig.applyDefault(
    sourceValue: (ConfigSource) -> T?,
    defaultValue: T?,
    property: KMutableProperty0<T>
) {
  // A null remote value never clears an existing setting.
  if (defaultValue != null && sourceValue(source) == null) {
    property.set(defaultValue)
  }
}

package com.belsaro.adapters

import com.belsaro.api.model.ItemSearchResponse
import kotlin.Pair

// A field without conditions is always shown; otherwise one of its conditions must match the inputs
internal fun Pair<String, ItemSearchResponse.Item.AuthField>.matches(mapOfInputs: Map<String, String>): Boolean =
    second.showWhen?.let { showWhen ->
        if (showWhen.isEmpty()) false else showWhen.any { inputField ->
            inputField.value.contains(mapOfInputs[inputField.key])
        }
    } ?: true

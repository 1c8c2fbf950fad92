package com.belsaro.fragments.PDSSplitBanks

import com.belsaro.api.model.PayDistributionSettings
import java.math.BigDecimal

/** Scales of the amount and percent precision strings; 2 where a precision is missing. */
internal val PayDistributionSettings.scalesOf: AllocationScales
    get() {
        // Scale counts digits after the point, so a precision of "0.01" gives 2 and "1" gives 0.
        val amountScale = amountPrecision?.let { BigDecimal(it).scale() } ?: 2
        val percentScale = percentPrecision?.let { BigDecimal(it).scale() } ?: 2
        return AllocationScales(amountScale, percentScale)
    }

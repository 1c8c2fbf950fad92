/*
 * Holds the three category keys that tab-hiding logic counts against.
 */
package com.belsaro.helpers

object CategoryHolder {
    object Categories {
        val categories: Set<String> =
            setOf("employer", "gig", "payroll")
    }
}

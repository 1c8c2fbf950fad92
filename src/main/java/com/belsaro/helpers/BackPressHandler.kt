package com.belsaro.helpers

/**
 * Implemented by screens that take part in back-press handling through check().
 */
interface BackPressHandler {
    fun check(): Boolean
}

package com.belsaro.helpers

/**
 * Implemented by screens that take part in back-press handling through handleBackPress().
 */
interface BackPressHandler {
    fun handleBackPress(): Boolean
}

/*
 * Wraps a value for single delivery: the first getContentIfNotHandled call returns it, and later
 * calls return null.
 */
package com.belsaro.helpers

class Event<out T>(
    private val content: T
) {
    private var handled = false
    fun getContentIfNotHandled(): T? {
        return when {
            handled -> null
            else -> {
                handled = true
                content
            }
        }
    }

    override fun toString(): String {
        return "Event($content)"
    }
}

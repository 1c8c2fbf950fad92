package com.belsaro

/**
 * Passed to BelsaroResultListener.onError.
 */
enum class BelsaroErrorType {
    NO_CONNECTION,
    SERVER_ERROR,
    EXPIRED_TOKEN
}

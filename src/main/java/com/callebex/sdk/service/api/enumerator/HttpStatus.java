/*
 * Five transport outcomes; onApiError reports one of them next to the server's ApiCode.
 */
package com.callebex.sdk.service.api.enumerator;

/**
 * Transport-level outcome of an API call, reported next to the server's ApiCode.
 */
public enum HttpStatus {
    HTTP_OK,
    HTTP_NO_NETWORK,
    HTTP_CLIENT_TIMEOUT,
    HTTP_CONNECTION_FAILED,
    HTTP_UNDEFINED
}

/*
 * Passes OkHttp logging-interceptor lines to logcat, tagged with AbstractApi's simple name.
 */
package com.callebex.sdk.api;

import android.util.Log;

import com.callebex.sdk.core.tool.OtaLogger;

import okhttp3.logging.HttpLoggingInterceptor;

class HttpLogger implements HttpLoggingInterceptor.Logger {

    final AbstractApi api;

    HttpLogger(AbstractApi api) {
        this.api = api;
    }

    @Override
    public void log(String message) {
        // Messages are dropped unless OtaLogger reports debug mode.
        if (OtaLogger.isInDebugMode()) {
            Log.d(AbstractApi.class.getSimpleName(), message);
        }
    }
}

/*
 * Logs a warning-level entry when the service becomes ready; CalleBexApplication queues it in
 * onCreate so the first dispatch after binding records readiness.
 */
package com.callebex.sdk;

import android.util.Log;

import com.callebex.sdk.core.tool.OtaLogger;
import com.callebex.sdk.service.CalleBexService;
import com.callebex.sdk.service.core.callback.ServiceStateCallback;

/**
 *
 * {@link ServiceStateCallback} implementation used to log service ready
 */

class LoggingServiceStateCallback implements ServiceStateCallback {
    final CalleBexApplication application;
    LoggingServiceStateCallback(CalleBexApplication application) {
        this.application = application;
    }

    @Override
    public void onServiceReady(CalleBexService service) {
        OtaLogger.log(Log.WARN, "CalleBexApplication", "onServiceReady()");
    }
}

/*
 * Runnable posted to the main thread by dispatchServiceState, delivering the application's service
 * to one callback.
 */
package com.callebex.sdk;

import com.callebex.sdk.service.core.callback.ServiceStateCallback;

/**
 * Notifier task for service ready.
 */

class ServiceReadyNotifier implements Runnable {

    final CalleBexApplication application;
    final ServiceStateCallback callback;

    ServiceReadyNotifier(CalleBexApplication application, ServiceStateCallback callback) {
        this.application = application;
        this.callback = callback;
    }


    @Override
    public void run() {
        // Reads mCalleBexService when run rather than when posted, so it sees the value at
        // execution time.
        callback.onServiceReady(application.mCalleBexService);
    }

}

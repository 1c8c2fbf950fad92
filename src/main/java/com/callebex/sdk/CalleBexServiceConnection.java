package com.callebex.sdk;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.callebex.sdk.core.tool.OtaLogger;
import com.callebex.sdk.service.CalleBexService;

/**
 * Service connection class. Reads binder and warns application.
 */
class CalleBexServiceConnection implements ServiceConnection {
    final CalleBexApplication application;
    CalleBexServiceConnection(CalleBexApplication application) { this.application = application; }

    @Override
    public void onServiceConnected(ComponentName component, IBinder binder) {
        try {
            // Get instance from binder
            CalleBexService.SekorBinder sekorBinder = ((CalleBexService.SekorBinder)binder);
            if (null != sekorBinder) {
                OtaLogger.log(Log.INFO, "CalleBexApplication", "onServiceConnected()");
                // The service reference must be set before dispatch, because ServiceReadyNotifier
                // reads mCalleBexService when it runs.
                application.mCalleBexService = sekorBinder.getService();
                application.isBounded = true;
                // Notify every interested component
                application.dispatchServiceState();
            } else {
                OtaLogger.log(Log.ERROR, "CalleBexApplication", "onServiceConnected() but could not get service instance from IBinder.class");
            }
        } catch (Exception e) {
            OtaLogger.log(Log.ERROR, "CalleBexApplication", "onServiceConnected() Binding another service ?");
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName component) {
        OtaLogger.log(Log.INFO, "CalleBexApplication", "Service has been disconnected, try to reconnect now...");
        // Clearing the flag makes new listeners wait in the queue until the rebind delivers a
        // fresh onServiceConnected.
        application.isBounded = false;
        // bind to service again
        application.boundService();
    }
}

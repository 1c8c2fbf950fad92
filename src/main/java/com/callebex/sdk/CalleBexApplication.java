/*
 * Binds the application to CalleBexService, but only in the main process, and hands the bound
 * service out through the Api, Nfc, Ble and Core getters. Callbacks registered through
 * setOnListenService, or through the callback-taking getters, wait in serviceStateListeners until
 * CalleBexServiceConnection stores the service, sets isBounded and calls dispatchServiceState.
 * Each dispatch posts one ServiceReadyNotifier per queued callback to the main thread and then
 * drops that callback from the queue. The synchronous getters return null and log an error until
 * the connection has delivered the service.
 */
package com.callebex.sdk;

import android.app.ActivityManager;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.util.Log;

import com.callebex.sdk.core.tool.OtaLogger;
import com.callebex.sdk.service.Api;
import com.callebex.sdk.service.Ble;
import com.callebex.sdk.service.Core;
import com.callebex.sdk.service.Nfc;
import com.callebex.sdk.service.CalleBexService;
import com.callebex.sdk.service.core.callback.ServiceStateCallback;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * CalleBexApplication is the base class for Application.
 */
public class CalleBexApplication extends KeycoreApplication implements ICalleBexApplication, OtaNotificationInterface {

    /** The Constant TAG. */
    private final static String TAG = "CalleBexApplication";

    /** The m ota keys service. */
    CalleBexService mCalleBexService;

    /** Main thread handler. */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /** Is service's bounded. */
    boolean isBounded = false;

    /** The listeners who want to keep on service. */
    private ArrayList<ServiceStateCallback> serviceStateListeners = new ArrayList<>();

    /** The m connection. */
    private ServiceConnection mConnection = new CalleBexServiceConnection(this);

    /**
     * Null callbacks are ignored. When already bound, the new callback is dispatched at once
     * together with any still queued; otherwise it waits for the connection.
     */
    @Override
    public void setOnListenService(final ServiceStateCallback onServiceStateListener)
    {
        if(onServiceStateListener == null) return;

        this.serviceStateListeners.add(onServiceStateListener);
        if (isBounded) dispatchServiceState();
    }

    /**
     * Dispatch service ready state.
     */

    final void dispatchServiceState() {
        // Iterates over a copy because the loop removes each dispatched callback from the live
        // list, and removing while iterating the original would throw
        // ConcurrentModificationException.
        @SuppressWarnings("unchecked")
        ArrayList<ServiceStateCallback> listeners = (ArrayList<ServiceStateCallback>) serviceStateListeners.clone();
        for( ServiceStateCallback onServiceStateListener : listeners) {
            if (null == onServiceStateListener) return;

            handler.post(new ServiceReadyNotifier(this, onServiceStateListener));
            // Removal right after posting makes each callback one-shot, so a later dispatch after
            // a reconnection does not call it again.
            serviceStateListeners.remove(onServiceStateListener);
        }
    }

    /**
     * Detects if the current process is the application's main process or not
     *
     * @return true if in the main process, false otherwise
     */
    private boolean isApplicationMainProcess() {
        String pkgName = getApplicationContext().getPackageName();
        int pid = Process.myPid();
        String processName = "";
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        List processList = manager.getRunningAppProcesses();
        // With no process list available the process is treated as the main one, so binding still
        // happens.
        if (processList == null || processList.isEmpty()) return true;

        Iterator i = processList.iterator();
        while (i.hasNext()) {
            ActivityManager.RunningAppProcessInfo info = (ActivityManager.RunningAppProcessInfo) i.next();
            if (info.pid == pid) {
                processName = info.processName;
                break;
            }
        }
        // A process with a different name, or a pid not found in the list, leaves a name that does
        // not match the package, giving false.
        return pkgName.equalsIgnoreCase(processName);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // if non regular thread is start, do not attempt to bind to service
        if (!isApplicationMainProcess()) {
            OtaLogger.log(Log.WARN, TAG, TAG + " detected non regular thread start, not binding again to service");
            return;
        }

        // We can bind now
        this.serviceStateListeners.add(new LoggingServiceStateCallback(this));
        // The logging callback is queued before binding, so it is in the list for the first
        // dispatch; binding starts only when not yet bound.
        if (!isBounded) { boundService(); } else { dispatchServiceState(); }
    }

    /**
     * Bounds to OTA Keys service.
     */
    final void boundService() {
        // BIND_AUTO_CREATE creates the service if needed; the result arrives asynchronously in
        // CalleBexServiceConnection, which calls this again after a disconnection.
        bindService(new Intent(this, CalleBexService.class), mConnection, Context.BIND_AUTO_CREATE);
    }


    /**
     * Each synchronous getter returns the same service object typed as a different interface, or
     * null before binding completes.
     */
    @Override
    public Api getApi() { return getCalleBexService();    }

    @Override
    public Nfc getNfc() { return getCalleBexService();    }

    @Override
    public Ble getBle() { return getCalleBexService();    }

    @Override
    public Core getCore() { return getCalleBexService(); }

    /**
     * These variants only register the callback, which then receives the whole service once bound,
     * whichever interface was asked for.
     */
    @Override
    public void getApi(ServiceStateCallback onServiceState) { setOnListenService(onServiceState);  }

    @Override
    public void getNfc(ServiceStateCallback onServiceState) { setOnListenService(onServiceState);  }

    @Override
    public void getBle(ServiceStateCallback onServiceState) { setOnListenService(onServiceState);  }

    @Override
    public void getCore( ServiceStateCallback onServiceState) { setOnListenService(onServiceState); }

    /**
     * Gets OTA Keys service.
     *
     * @return OTA Keys service object or {@code null}
     */
    private CalleBexService getCalleBexService() {
        CalleBexService result = mCalleBexService;
        if (result == null) {
            result = null;
            OtaLogger.log(Log.ERROR, TAG, "CalleBexService not yet ready...");
        }
        return result;
    }

    @Override
    public Notification getNotification() { return super.getNotification(); }

    @Override
    public void setNotification(Notification notification) { super.setNotification(notification); }
}

/*
 * Declares how an app reaches the SDK's Api, Ble, Core and Nfc services, either through direct
 * getters or through a ServiceStateCallback.
 */
package com.callebex.sdk;

import com.callebex.sdk.service.Api;
import com.callebex.sdk.service.Ble;
import com.callebex.sdk.service.Core;
import com.callebex.sdk.service.Nfc;
import com.callebex.sdk.service.core.callback.ServiceStateCallback;

/**
 * App-facing access to the bound SDK service. The getters return null until the service is bound;
 * the callback forms report it once it is ready.
 */
public interface ICalleBexApplication {

    Api getApi();

    Ble getBle();

    Core getCore();

    Nfc getNfc();

    /**
     * The callback overloads share names with the getters and differ only by their parameter.
     */
    void getApi(ServiceStateCallback onServiceState);

    void getBle(ServiceStateCallback onServiceState);

    void getCore(ServiceStateCallback onServiceState);

    void getNfc(ServiceStateCallback onServiceState);

    void setOnListenService(ServiceStateCallback onServiceStateListener);
}

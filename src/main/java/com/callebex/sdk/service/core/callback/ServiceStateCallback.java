/*
 * Hands the caller the CalleBexService instance once it is ready.
 */
package com.callebex.sdk.service.core.callback;

import com.callebex.sdk.service.CalleBexService;

/**
 * Told when the SDK service is bound and ready.
 */
public interface ServiceStateCallback {
    void onServiceReady(CalleBexService service);
}

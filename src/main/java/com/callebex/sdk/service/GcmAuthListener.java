/*
 * Goes on with opening a session once push registration ends. Whether or not a GCM ID was
 * obtained, the stored request and callback go to openInternalSession.
 */
package com.callebex.sdk.service;

import android.util.Log;

import com.callebex.sdk.push.GcmHelper;
import com.callebex.sdk.service.api.callback.AuthenticateCallback;
import com.callebex.sdk.service.object.request.OtaSessionRequest;

/**
 * Listener for GCM ID
 */
class GcmAuthListener implements GcmHelper.GcmRegistrationListener {

    KeycoreService service;
    AuthenticateCallback callback;
    OtaSessionRequest request;

    GcmAuthListener(KeycoreService service, OtaSessionRequest request, final AuthenticateCallback callback) {
        this.service = service;
        this.request = request;
        this.callback = callback;
    }

    @Override
    public void onGcmId(String id) {
        Log.w("CalleBexService", "GCM ID: " + id);
        service.openInternalSession(request, id, callback);
    }

    @Override
    public void onGcmNotSupported() {
        Log.w("CalleBexService", "GCM Not supported!");
        // Without GCM support the session still opens, with a null push ID.
        service.openInternalSession(request, null, callback);
    }

}

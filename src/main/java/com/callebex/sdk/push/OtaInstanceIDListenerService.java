package com.callebex.sdk.push;

import android.content.Intent;

import com.google.android.gms.iid.InstanceIDListenerService;

/**
 * Starts a new registration when the instance token changes.
 */
public class OtaInstanceIDListenerService extends InstanceIDListenerService {

    private static final String TAG = "OtaInstanceIDLS";

    /**
     * Called if InstanceID token is updated.
     */
    @Override
    public void onTokenRefresh() {
        // Fetch updated Instance ID token.
        Intent intent = new Intent(this, RegistrationIntentService.class);
        // No sender id extra is passed here, so RegistrationIntentService uses the last one.
        startService(intent);
    }

}

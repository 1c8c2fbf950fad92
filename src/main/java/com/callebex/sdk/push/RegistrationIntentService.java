/*
 * Fetches a GCM instance-ID token on the IntentService worker thread and reports it over a local
 * REGISTRATION_COMPLETE broadcast that GcmHelper listens for. The sender id comes from the start
 * intent when present and is then saved in private preferences named after TAG. A failed fetch
 * still broadcasts, with a null token.
 */
package com.callebex.sdk.push;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

public class RegistrationIntentService extends IntentService {

    private static final String TAG = "RegIntentService";

    public RegistrationIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Stays null when getToken throws, and the receiver in GcmHelper reads a null token as
        // unsupported.
        String token = null;
        // Recovery of intent arguments
        SharedPreferences prefs = getSharedPreferences(TAG, MODE_PRIVATE);
        String senderId = prefs.getString(GcmHelper.SENDER_ID_KEY, null);
        // A missing sender id, as when the token is refreshed, means the one last registered with.
        if (intent.getExtras() != null && intent.getExtras().containsKey(GcmHelper.SENDER_ID_KEY)) {
            senderId = intent.getStringExtra(GcmHelper.SENDER_ID_KEY);
            // apply writes to disk asynchronously, but the in-memory value is visible to the next
            // start of this service at once.
            prefs.edit().putString(GcmHelper.SENDER_ID_KEY, senderId).apply();
        }
        try {
            InstanceID instanceID = InstanceID.getInstance(this);
            token = instanceID.getToken(senderId, GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
            Log.i(TAG, "GCM Registration Token obtained");
        } catch (Exception e) {
            // Any exception is caught and only logged at debug level, so the completion broadcast
            // below still goes out.
            Log.d(TAG, "Failed to complete token refresh", e);
        }
        // Notify listeners that registration has completed.
        Intent registrationComplete = new Intent(GcmHelper.REGISTRATION_COMPLETE);
        registrationComplete.putExtra(GcmHelper.REGISTRATION_ID_KEY, token);
        LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
    }
}

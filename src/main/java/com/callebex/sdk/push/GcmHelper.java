/*
 * Starts GCM registration for a caller and reports the outcome through a listener. The constructor
 * registers a local broadcast receiver for REGISTRATION_COMPLETE and checks Google Play services.
 * It then either starts RegistrationIntentService with the sender id or calls onGcmNotSupported at
 * once. The service later broadcasts the token under REGISTRATION_ID_KEY, and the receiver passes
 * a non-empty token to onGcmId. Calling stop unregisters the receiver.
 */
package com.callebex.sdk.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

public class GcmHelper {
    private static final String TAG = "GcmHelper";
    public static final String REGISTRATION_COMPLETE = "registrationComplete";
    public static final String REGISTRATION_ID_KEY = "registrationId";
    public static final String SENDER_ID_KEY = "senderId";
    /**
     * Assigned only in the constructor branch that also registers the receiver, so any broadcast
     * the receiver gets arrives after this is set.
     */
    GcmRegistrationListener gcmRegistrationListener;
    private BroadcastReceiver mRegistrationBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A null or missing token extra (a failed registration) is logged as an error and the
            // listener is told GCM is not supported; an empty token is dropped silently.
            if (intent != null && intent.getStringExtra(REGISTRATION_ID_KEY) != null) {
                String token = intent.getStringExtra(REGISTRATION_ID_KEY);
                if (!TextUtils.isEmpty(token)) {
                    gcmRegistrationListener.onGcmId(token);
                }
            } else {
                Log.e(TAG, "Receive intent from GCM with empty intent ? " + (intent == null));
                gcmRegistrationListener.onGcmNotSupported();
            }
        }
    };

    public GcmHelper(Context context, String senderId, GcmRegistrationListener gcmRegistrationListener) {
        // With a null context or a null listener, nothing is registered or started and no callback
        // ever fires.
        if (context != null && gcmRegistrationListener != null) {
            this.gcmRegistrationListener = gcmRegistrationListener;
            // The receiver is registered before the service is started, so a completion broadcast
            // sent quickly by the service is not missed.
            LocalBroadcastManager.getInstance(context).registerReceiver(mRegistrationBroadcastReceiver, new IntentFilter(REGISTRATION_COMPLETE));
            if (checkPlayServices(context)) {
                // Start IntentService to register this application with GCM.
                Intent intent = new Intent(context, RegistrationIntentService.class);
                // Adding the extra is what makes RegistrationIntentService use and store this id;
                // a null senderId is still stored under the key, as a null value.
                intent.putExtra(SENDER_ID_KEY, senderId);
                context.startService(intent);
            } else {
                // Called inside the constructor, so the listener can fire before the GcmHelper
                // reference is even returned to the caller.
                this.gcmRegistrationListener.onGcmNotSupported();
            }
        }
    }

    /**
     * Unregister BroadcastReceiver
     */
    public void stop(Context context) {
        // LocalBroadcastManager.getInstance keeps one instance per application context, so any
        // context of the app reaches the receiver registered in the constructor.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(mRegistrationBroadcastReceiver);
    }

    /**
     * Check the device to make sure it has the Google Play Services APK.
     */
    private boolean checkPlayServices(Context context) {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(context);
        // Any result other than SUCCESS, including one the user could resolve by updating Play
        // services, makes the caller report GCM as unsupported.
        if (resultCode != ConnectionResult.SUCCESS) {
            return false;
        }
        return true;
    }

    // Listener Interface
    public interface GcmRegistrationListener {
        /**
         * Receives only non-empty tokens; empty ones are dropped by the receiver.
         */
        void onGcmId(String gmcId);

        /**
         * Called when Play services are unavailable, or when a completion broadcast arrives
         * without a token.
         */
        void onGcmNotSupported();
    }
}
